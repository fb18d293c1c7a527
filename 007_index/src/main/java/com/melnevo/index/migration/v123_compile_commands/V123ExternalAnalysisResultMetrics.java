package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;

import java.io.Serializable;

/**
 * Result object that contains measured metrics as list of pairs (key = readable name, value = raw value).
 *
 */
public class V123ExternalAnalysisResultMetrics extends V123ExternalAnalysisResult<V48PairList<String, Serializable>> {

    private static final long serialVersionUID = 1;

    private V48PairList<String, Serializable> metrics;

    @Override
    public V48PairList<String, Serializable> getData() {
        // No constructor sets this, so it stays null unless filled during deserialization.
        return metrics;
    }
}
