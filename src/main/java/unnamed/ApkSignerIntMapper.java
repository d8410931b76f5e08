package unnamed;

import com.android.apksig.ApkVerifier;
import com.android.apksig.DefaultApkSignerEngine;
import com.android.apksig.internal.apk.ApkSigningBlockUtils;
import com.android.apksig.internal.apk.v3.V3SchemeSigner;
import com.android.apksig.internal.apk.v3.V3SchemeVerifier;

import java.util.function.ToIntFunction;

/**
 * Adapts several apksig methods to one ToIntFunction. The id set at construction picks the target,
 * and the argument is cast to the type that target takes.
 */
public final class ApkSignerIntMapper implements ToIntFunction {
    // Selects which target method applyAsInt dispatches to
    public final int id;

    public ApkSignerIntMapper(int v) {
        id = v;
    }

    @Override
    public final int applyAsInt(Object arg) {
        // An argument whose type does not match the chosen case throws ClassCastException.
        return switch (this.id) {
            case 0 -> ApkVerifier.b((ApkSigningBlockUtils.Result.SignerInfo) arg);
            case 1 -> ApkVerifier.Result.V3SchemeSignerInfo.a((ApkSigningBlockUtils.Result.SignerInfo.AdditionalAttribute) arg);
            case 2 -> DefaultApkSignerEngine.b((ApkSigningBlockUtils.SignerConfig) arg);
            case 3 -> DefaultApkSignerEngine.a((ApkSigningBlockUtils.SignerConfig) arg);
            case 4 -> V3SchemeSigner.a((byte[]) arg);
            // Every id outside 0 to 4, negatives included, lands here.
            default -> V3SchemeVerifier.a((ApkSigningBlockUtils.Result.SignerInfo.AdditionalAttribute) arg);
        };
    }
}
