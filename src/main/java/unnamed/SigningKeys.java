/*
 * Keeps the launcher's RSA signing key and self-signed certificate in the app's files. Both are
 * generated together when either file is missing. sign loads them and signs an APK with the apksig
 * library. selfSigned assembles the certificate by hand from DER pieces made by der.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.android.apksig.ApkSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The launcher's own signing certificate and private key, made once and kept in the app's files.
 */
public final class SigningKeys {

    /**
     * Synchronized so two concurrent signings cannot both generate and write a key pair.
     */
    public static synchronized Pair<X509Certificate, PrivateKey> loadOrCreateKeys(Context context) throws Exception {
        File keyFile = new File(context.getFilesDir(), "signing.key");
        File certFile = new File(context.getFilesDir(), "signing.crt");
        // If either file is missing, both are regenerated; a key without its certificate is never
        // used.
        if (!keyFile.isFile() || !certFile.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            certFile.getParentFile().mkdirs();
            // The certificate is written before the key, so if writing stops between them, the key
            // file is missing and both are made again next time.
            write(certFile, selfSigned(pair));
            write(keyFile, pair.getPrivate().getEncoded());
        }
        FileInputStream in = new FileInputStream(certFile);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        in.close();
        // The private key is stored in the PKCS#8 form returned by getEncoded, so it is read back
        // with a PKCS8EncodedKeySpec.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(keyFile)));
        return new Pair<>(certificate, key);
    }

    /** Signs the built APK with the launcher's own key (APK signature schemes v1 to v3). */
    public static void sign(Context context, File input, File output) throws Exception {
        // Keys are read from the files on every call.
        Pair<X509Certificate, PrivateKey> keys = loadOrCreateKeys(context);
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("launcher",
                keys.second, Collections.singletonList(keys.first)).build();
        new ApkSigner.Builder(Collections.singletonList(signer))
                .setInputApk(input).setOutputApk(output).setMinSdkVersion(21).build().sign();
    }

    /** A self-signed X.509 v3 certificate, SHA256withRSA, valid for 50 years. */
    public static byte[] selfSigned(KeyPair pair) throws Exception {
        // AlgorithmIdentifier: a SEQUENCE of an OID and a NULL; der(0x05) with no parts encodes as
        // 05 00.
        byte[] algorithm = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 11}), der(0x05));
        // The same Name, one common-name attribute, serves as both issuer and subject, which makes
        // the certificate self-signed.
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, "Lumen Isles Launcher".getBytes("UTF-8")))));
        // GeneralizedTime in UTC, as in 20240101120000Z.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x18, time.format(new Date(now)).getBytes("US-ASCII")),
                der(0x18, time.format(new Date(now + 50L * 365 * 24 * 3600 * 1000)).getBytes("US-ASCII")));
        // Explicit [0] version 2 means X.509 v3; the serial is 63 random bits plus one, so it is
        // never zero, and toByteArray adds a sign byte when needed to keep it positive.
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                algorithm, name, validity, name, pair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        // The BIT STRING starts with a 0 byte, meaning no unused bits in the signature.
        return der(0x30, tbs, algorithm, der(0x03, new byte[]{0}, signature.sign()));
    }

    /** One DER value: its tag, its length, then its parts. */
    public static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form below 128; longer bodies use 0x81 or 0x82 and then the length, so a 300-byte
        // body gets 82 01 2C.
        if (length < 128) out.write(length);
        else if (length < 256) { out.write(0x81); out.write(length); }
        else { out.write(0x82); out.write(length >> 8); out.write(length & 0xFF); }
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }

    public static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    public static byte[] read(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole file into memory.
        PatchUtils.copyStream(in, out, -1, new byte[8192]);
        in.close();
        return out.toByteArray();
    }
}
