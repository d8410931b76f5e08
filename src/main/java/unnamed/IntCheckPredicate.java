package unnamed;

import com.android.apksig.ApkVerifier;
import com.android.apksig.internal.apk.v3.V3SchemeVerifier;

import java.util.function.IntPredicate;

public final class IntCheckPredicate implements IntPredicate {
    // Selects which target method test dispatches to
    public final int id;

    public IntCheckPredicate(int v) {
        id = v;
    }

    @Override
    public final boolean test(int arg) {
        // Only id 0 reaches ApkVerifier.Result.V3SchemeSignerInfo.b; every other value, negatives
        // included, goes to V3SchemeVerifier.b.
        return switch (this.id) {
            case 0 -> ApkVerifier.Result.V3SchemeSignerInfo.b(arg);
            default -> V3SchemeVerifier.b(arg);
        };
    }
}
