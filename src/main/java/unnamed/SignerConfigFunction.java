package unnamed;

import com.android.apksig.ApkSigner$SignerConfig;
import com.android.apksig.ApkVerifier;
import com.android.apksig.ApkVerifier$IssueWithParams;
import com.android.apksig.DefaultApkSignerEngine$SignerConfig;
import com.android.apksig.KeyConfig$Jca;
import com.android.apksig.KeyConfig$Kms;
import com.android.apksig.SigningCertificateLineage$SignerConfig;
import com.android.apksig.internal.util.Pair;

import java.util.function.Function;

// One Function class shared by several lambdas; type selects which one runs.
public final class SignerConfigFunction implements Function {
    public final int type;
    @Override
    public Object apply(Object input) {
        switch (type) {
            case 0:
                return ApkSigner$SignerConfig.a((KeyConfig$Jca) input);
            case 1:
                return ApkSigner$SignerConfig.b((KeyConfig$Kms) input);
            case 2:
                return ApkVerifier.c((ApkVerifier$IssueWithParams) input);
            case 3:
                return DefaultApkSignerEngine$SignerConfig.b((KeyConfig$Jca) input);
            case 4:
                return DefaultApkSignerEngine$SignerConfig.a((KeyConfig$Kms) input);
            case 5:
                return SigningCertificateLineage$SignerConfig.a((KeyConfig$Jca) input);
            case 6:
                return SigningCertificateLineage$SignerConfig.b((KeyConfig$Kms) input);
            default:
                return (Integer) ((Pair) input).getFirst();
        }
    }

    public SignerConfigFunction(int i) {
        this.type = i;
    }
}
