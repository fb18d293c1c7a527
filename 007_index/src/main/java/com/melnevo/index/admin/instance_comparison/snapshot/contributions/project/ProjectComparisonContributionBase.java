/*
 * Common base for contributions about a single project. It adds a project name to the contributor
 * name, registers the concrete Jackson subtypes under a type property, and builds a
 * ProjectComparisonResult by comparing this contribution with another one. Subclasses forward both
 * values to the protected constructor.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The JSON carries a type property holding one of the names below, so a subclass missing from this
 * list cannot be read back through this base type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
		@JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
		@JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
		@JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class, name = "RepositoryActivityComparisonContribution"),
		@JsonSubTypes.Type(value = TestGapAnalysisComparisonContribution.class, name = "TestGapAnalysisComparisonContribution"),
		@JsonSubTypes.Type(value = ProjectConfigurationComparisonContribution.class, name = "ProjectConfigurationComparisonContribution"),
		@JsonSubTypes.Type(value = SpecItemComparisonContribution.class, name = "SpecItemComparisonContribution"),
})
/**
 * Base class for all {@link InstanceComparisonContributionBase} that produce project-local data.
 */
@IndexValueClass
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1;
	/** The project for which the comparison input was computed. */
	protected static final String PROJECT_PROPERTY = "project";
	// Part of the contribution key and of every ProjectComparisonResult built here.
	@JsonProperty(PROJECT_PROPERTY)
	protected final String project;

	/**
	 * Constructor for deserialization. Subclasses should forward to this.
	 */
	@JsonCreator
	protected ProjectComparisonContributionBase(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
			ComparisonContext comparisonContext) {
		// Calls computeOnlyInOneInstance twice with the two contributions swapped, passing true
		// for the pass where this instance comes first, and then calls computeDiffs. The
		// contributor and project of this side label the result.
		return new ProjectComparisonResult(contributor, project, computeOnlyInOneInstance(this, other, true,
				comparisonContext), computeOnlyInOneInstance(other, this, false, comparisonContext),
				computeDiffs(this, other, comparisonContext));
	}

	// Declared final, so no subclass can report a project other than the stored field.
	@Override
	public final String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	@Override
	public String makeContributionKey() {
		// A superclass key K and project p1 give K#p1, which keeps the keys of the same
		// contributor apart across projects.
		return super.makeContributionKey() + "#" + project;
	}
}
