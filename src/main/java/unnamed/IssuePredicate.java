package unnamed;

import com.android.apksig.ApkVerifier;

import java.util.function.Predicate;

/**
 * Adapts ApkVerifier.a to Predicate; a non-Issue argument throws ClassCastException.
 */
public final class IssuePredicate implements Predicate {
    @Override
    public final boolean test(Object arg) {
        return ApkVerifier.a((ApkVerifier.Issue) arg);
    }
}
