/*
 * Common type for log-error detail contributions. Jackson writes a "contributionName" property
 * holding the subtype name and uses it to pick one of the two listed implementations when reading.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import org.solmerio.lib.commons.test.IndexValueClass;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "contributionName")
@JsonSubTypes({ @JsonSubTypes.Type(value = ParseLogErrorsComparisonDetailContribution.class),
		@JsonSubTypes.Type(value = WorkerLogErrorsComparisonDetailContribution.class) })
@IndexValueClass
public interface ILogErrorsComparisonDetailContribution extends IDetailedInstanceComparisonContribution {
}
