package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specific summary stats that are computed at the end of a test suggestion job and are 
 * returned to the frontend.
 *
 * <p><b>Careful:</b> This interface is serialized to index, JSON and TypeScript. Adding default implementations here should be backwards compatible!</p>
 */
@IndexValueClass
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = ChangeBasedJobResultSummary.class, name = "ChangeBasedJobResultSummary"),
		@JsonSubTypes.Type(value = ChangeIndependentJobResultSummary.class, name = "ChangeIndependentJobResultSummary"),
		@JsonSubTypes.Type(value = EmbeddingClusteringJobResultSummary.class, name = "EmbeddingClusteringJobResultSummary")
})
public sealed interface ITestSuggestionJobResultSummary extends Serializable permits ChangeBasedJobResultSummary, ChangeIndependentJobResultSummary, EmbeddingClusteringJobResultSummary {

}
