/*
 * Supplies the base container synchronizer with the code-scopes metrics index, read-only, and its
 * key delta, both bound to the name code-scopes-metrics. Through cleanKey it also turns each
 * metric key into the key the base class uses.
 */
package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.VirtualFileSystemContainerIndexSynchronizerBase;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Synchronizes the container paths from metric data in the code-scope scope, based on the
 * {@code code-scopes-metrics} index and its delta.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesContainerIndexSynchronizer extends VirtualFileSystemContainerIndexSynchronizerBase {

    /** Delta of the code-scopes metrics, written by {@link CodeScopesMetricsIndexSynchronizer}. */
    @DeltaSource.Named(index = MetricsIndex.class, name = "code-scopes-metrics")
    private KeyDelta codeScopesMetricsDelta;
    @IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "code-scopes-metrics")
    private MetricsIndex codeScopesMetricsIndex;

    @Override
    protected MetricsIndex getMetricsIndex() {
        return codeScopesMetricsIndex;
    }

    @Override
    protected KeyDelta getMetricsDelta() {
        return codeScopesMetricsDelta;
    }

    @Override
    protected String cleanKey(String key) {
        UniformPath path = UniformPath.parse(key);
        // Only keys under the code-scopes root are accepted; any other key fails fast with an
        // IllegalArgumentException naming that key.
        if (!path.isCodeScopesPath()) {
            throw new IllegalArgumentException("Unexpected key '%s', expected a code-scope path".formatted(key));
        }
        // Keys with more than one path segment are resolved to their code path with
        // resolveToCodePath. A single-segment key is returned exactly as given.
        if (path.getPathSegments().size() > 1) {
            return path.resolveToCodePath().toString();
        }

        return key;
    }
}
