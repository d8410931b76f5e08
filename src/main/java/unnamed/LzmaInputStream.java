/*
 * Decodes a raw LZMA stream, whose 13-byte header holds properties, dictionary size and an ignored
 * size field, into exactly the byte count given to the constructor. The range decoder state
 * (range, code) drives adaptive bit probabilities in probs. read alternates between literals and
 * matches, and each output byte goes through putByte into a circular dictionary that later matches
 * copy from. Match bytes that do not fit the caller's buffer wait in pendingLen until the next
 * read.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class LzmaInputStream extends InputStream {

    public final InputStream input;
    public final short[] probs;
    public final byte[] dict;
    public final int dictSize;
    public int dictPos;
    public boolean dictFull;

    public final int lc, lp, pb;
    public int state;
    /**
     * The four most recent match distances, each stored as distance minus one.
     */
    public int rep0, rep1, rep2, rep3;

    public int range = -1;
    public int code;
    public int pendingLen;
    public long totalPos;
    public boolean eos;
    /**
     * Output bytes still owed; read returns -1 once this reaches 0.
     */
    public long remaining;

    public LzmaInputStream(FileSliceStream input, long uncompressedSize) throws IOException {
        this.input = input;
        this.remaining = uncompressedSize;
        int props = readByte();
        // Properties below 225 split as lc = p % 9, lp = (p / 9) % 5 and pb = p / 45; the common
        // value 93 gives lc 3, lp 0 and pb 2.
        if (props >= (9 * 5 * 5)) throw new IOException("lzma props");
        this.lc = props % 9;
        this.lp = (props / 9) % 5;
        this.pb = props / (9 * 5);
        int declaredDictSize = readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
        if (declaredDictSize < 0 || declaredDictSize > (1 << 24)) {
            throw new IOException("lzma dictionary " + declaredDictSize);
        }
        this.dictSize = Math.max(declaredDictSize, 4096);
        for (int i = 0; i < 8; i++) readByte(); // uncompressed size, provided externally
        // The buffer holds only output, so 1000 output bytes with a 4096-byte dictionary allocate
        // 1000 bytes, and at least 1.
        long dictBuffer = Math.min(this.dictSize, uncompressedSize);
        this.dict = new byte[(int) Math.max(1, dictBuffer)];
        // One 0x300-entry literal table per context, 1 << (lc + lp) of them, follows 1847 other
        // slots; each probability starts at 0x400, half of 0x800.
        this.probs = new short[(0x300 << (lc + lp)) + 1247 + 600];
        Arrays.fill(this.probs, (short) 0x400);
        // The first coder byte must be 0, and the initial code from the next four bytes must
        // differ from the all-ones range.
        if (readByte() != 0) throw new IOException("lzma stream");
        for (int i = 0; i < 4; i++) code = (code << 8) | readByte();
        if (code == range) throw new IOException("lzma stream");
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] out, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining <= 0) return -1;
        // count is fixed first and subtracted last, so one call never decodes past the declared
        // size.
        int count = (int) Math.min(length, remaining);
        int target = offset + count;
        while (offset < target && pendingLen > 0) {
            putByte(dictGet(rep0 + 1), out, offset++);
            pendingLen--;
        }
        while (offset < target) {
            if (eos) throw new IOException("lzma ended early");
            int pos = ((int) totalPos) & ((1 << pb) - 1);
            if (decodeBit((state << 4) + pos) == 0) { // literal
                // The high lc bits of the previous byte and the low lp bits of the position pick a
                // literal table; at position 0 the previous byte counts as 0.
                int prevByte = totalPos == 0 ? 0 : dictGet(1) & 0xFF;
                int litBase = 1847 + (((((int) totalPos) & ((1 << lp) - 1)) << lc) + (prevByte >>> (8 - lc))) * 0x300;
                int sym = 1;
                // After a match (state 7 or more), the byte at rep0 guides decoding until a
                // decoded bit differs from it; the plain tree then finishes the byte.
                if (state >= 7) {
                    int matchByte = dictGet(rep0 + 1) & 0xFF;
                    do {
                        int matchBit = (matchByte >>> 7) & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(litBase + ((1 + matchBit) << 8) + sym);
                        sym = (sym << 1) | bit;
                        if (matchBit != bit) break;
                    } while (sym < 0x100);
                }
                while (sym < 0x100) sym = (sym << 1) | decodeBit(litBase + sym);
                putByte((byte) sym, out, offset++);
                state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
            } else {
                int len;
                if (decodeBit(state + 192) != 0) { // rep match
                    // A repeated match needs earlier output to copy from.
                    if (totalPos == 0) throw new IOException("lzma data");
                    if (decodeBit(state + 204) == 0) {
                        // Short rep: copies one byte from rep0 without decoding a length.
                        if (decodeBit((state << 4) + 240 + pos) == 0) {
                            state = state < 7 ? 9 : 11;
                            putByte(dictGet(rep0 + 1), out, offset++);
                            continue;
                        }
                    } else {
                        // Choosing rep1, rep2 or rep3 moves it to rep0 and shifts the newer ones
                        // down, keeping most recent first.
                        int distance;
                        if (decodeBit(state + 216) == 0) distance = rep1;
                        else {
                            if (decodeBit(state + 228) == 0) distance = rep2;
                            else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    len = decodeLen(1333, pos);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    len = decodeLen(662 + 157, pos);
                    state = state < 7 ? 7 : 10;
                    // The slot tree is chosen by the raw length 0, 1, 2, or 3 and up, before 2 is
                    // added.
                    int slot = decodeBitTree(0x1B0 + (Math.min(len, 3) << 6), 6);
                    int distance = slot;
                    if (slot >= 4) {
                        // Slot s of 4 or more starts at (2 | s & 1) << (s / 2 - 1); slot 6 starts
                        // at 8, and two reverse-coded bits add 0 to 3.
                        int bits = (slot >>> 1) - 1;
                        distance = (2 | (slot & 1)) << bits;
                        if (slot < 14) {
                            int base = 0x2B0 + distance - slot;
                            int m = 1, idx = 0;
                            for (int i = 0; i < bits; i++) {
                                int bit = decodeBit(base + m);
                                m = (m << 1) + bit;
                                idx |= bit << i;
                            }
                            distance += idx;
                        } else {
                            // From slot 14 the middle bits are read at fixed probability, then 4
                            // low bits from an adaptive tree; slot 14 gives 128 + directVal * 16 +
                            // low bits.
                            int directBits = bits - 4;
                            int directVal = 0;
                            do {
                                range >>>= 1;
                                // t is 1 when code is below the halved range, which yields bit 0;
                                // otherwise range is subtracted from code and the bit is 1.
                                int t = (code - range) >>> 31;
                                code -= range & (t - 1);
                                if (code == range) throw new IOException("lzma data");
                                if ((range & 0xFF000000) == 0) {
                                    range <<= 8;
                                    code = (code << 8) | readByte();
                                }
                                directVal = (directVal << 1) + (1 - t);
                            } while (--directBits > 0);
                            int base = 0x323;
                            int m = 1, idx = 0;
                            for (int i = 0; i < 4; i++) {
                                int bit = decodeBit(base + m);
                                m = (m << 1) + bit;
                                idx |= bit << i;
                            }
                            distance += (directVal << 4) + idx;
                        }
                    }
                    rep0 = distance;
                    // An all-ones distance is the end marker; any read that still needs bytes then
                    // throws.
                    if (rep0 == -1) {
                        eos = true;
                        continue;
                    }
                    // The distance must point into bytes already written and still held in the
                    // buffer.
                    if (rep0 < 0 || rep0 >= dictSize || (!dictFull && rep0 >= dictPos) || rep0 >= dict.length) {
                        throw new IOException("lzma distance");
                    }
                }
                // Raw lengths 0 to 271 become 2 to 273; whatever does not fit the caller's buffer
                // goes to pendingLen.
                len += 2;
                while (len > 0 && offset < target) {
                    putByte(dictGet(rep0 + 1), out, offset++);
                    len--;
                }
                pendingLen = len;
            }
        }
        remaining -= count;
        return count;
    }

    public void putByte(byte value, byte[] out, int offset) {
        dict[dictPos++] = value;
        if (dictPos == dict.length) {
            dictPos = 0;
            dictFull = true;
        }
        totalPos++;
        out[offset] = value;
    }

    public byte dictGet(int distanceMinus1) {
        // Returns the byte k places before the write position, wrapping the circular buffer; k = 1
        // is the last byte written.
        int pos = dictPos - distanceMinus1;
        return dict[pos < 0 ? pos + dict.length : pos];
    }

    public int decodeBit(int index) throws IOException {
        int prob = probs[index] & 0xFFFF;
        int bound = (range >>> 11) * prob;
        int bit;
        // XOR with the sign bit turns a signed comparison into an unsigned one.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            // Each probability moves 1/32 of the way toward the bit just seen.
            probs[index] = (short) (prob + ((0x800 - prob) >>> 5));
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            bit = 1;
        }
        if ((range & 0xFF000000) == 0) {
            range <<= 8;
            code = (code << 8) | readByte();
        }
        return bit;
    }

    public int decodeBitTree(int index, int bits) throws IOException {
        int sym = 1;
        // Walks a binary tree from node 1, then removes the leading 1, so 3 bits give 0 to 7.
        for (int i = 0; i < bits; i++) sym = (sym << 1) + decodeBit(index + sym);
        return sym - (1 << bits);
    }

    public int decodeLen(int index, int pos) throws IOException {
        // A choice bit of 0 gives 0 to 7 from a tree for each position state, 1 then 0 gives 8 to
        // 15, and anything else gives 16 to 271.
        if (decodeBit(index) == 0) return decodeBitTree(index + 2 + (pos << 3), 3);
        if (decodeBit(index + 1) == 0) return 8 + decodeBitTree(index + 130 + (pos << 3), 3);
        return 16 + decodeBitTree(index + 258, 8);
    }

    public int readByte() throws IOException {
        int b = input.read();
        if (b < 0) throw new EOFException("lzma");
        return b;
    }
}
