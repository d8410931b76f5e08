package unnamed;

import com.android.apksig.internal.util.ChainedDataSource;

import java.util.function.ToLongFunction;

/**
 * Adapts ChainedDataSource.a to ToLongFunction; the argument must be a DataSource.
 */
public final class ChainedDataSourceSize implements ToLongFunction {
    @Override
    public final long applyAsLong(Object arg) {
        return ChainedDataSource.a((com.android.apksig.util.DataSource) arg);
    }
}
