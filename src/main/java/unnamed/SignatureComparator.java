package unnamed;

import com.android.apksig.DefaultApkSignerEngine$Builder;
import com.android.apksig.DefaultApkSignerEngine$SignerConfig;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.ApkSupportedSignature;

import java.util.Comparator;

// One Comparator class shared by two lambdas; type selects which one runs.
public final class SignatureComparator implements Comparator {
    public final int type;
    @Override
    public int compare(Object first, Object second) {
        switch (type) {
            case 0:
                return ApkSigningBlockUtilsLite.a((ApkSupportedSignature) first, (ApkSupportedSignature) second);
            default:
                return DefaultApkSignerEngine$Builder.a((DefaultApkSignerEngine$SignerConfig) first,
                        (DefaultApkSignerEngine$SignerConfig) second);
        }
    }

    public SignatureComparator(int i) {
        this.type = i;
    }
}
