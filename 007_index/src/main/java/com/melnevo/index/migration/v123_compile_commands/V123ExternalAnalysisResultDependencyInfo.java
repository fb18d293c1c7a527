/*
 * Analysis result carrying one V48ExternalDependencyInfo. The constructor stores it in a final
 * field, and getData hands back that same instance, so the result never changes what it refers to.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalDependencyInfo;

public class V123ExternalAnalysisResultDependencyInfo extends V123ExternalAnalysisResult<V48ExternalDependencyInfo> {

    private static final long serialVersionUID = 1;
    private final V48ExternalDependencyInfo dependencyInfo;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultDependencyInfo(V48ExternalDependencyInfo dependencyInfo) {
        this.dependencyInfo = dependencyInfo;
    }

    @Override
    public V48ExternalDependencyInfo getData() {
        return dependencyInfo;
    }
}
