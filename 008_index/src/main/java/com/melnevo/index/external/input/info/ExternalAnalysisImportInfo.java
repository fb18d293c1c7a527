package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for the data of an external analysis import that belongs to a single uniform path.
 *
 * In contrast to the {@link com.melnevo.index.external.result.ExternalAnalysisResult}, the specific type of the
 * ExternalAnalysisImportInfo object needs to be known by the external index to provide additional methods to, e.g.,
 * adjust findings on the given content. The concrete type is available via {@link #getImportInfoType()}.
 */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
@NullMarked
public abstract sealed class ExternalAnalysisImportInfo<ImportType> implements Serializable permits
		ExternalAnalysisImportInfoCompilationCommand,
		ExternalAnalysisImportInfoDependencyInfo,
		ExternalAnalysisImportInfoExecutionUnit,
		ExternalAnalysisImportInfoFindings,
		ExternalAnalysisImportInfoIssuesBase,
		ExternalAnalysisImportInfoLineCoverage,
		ExternalAnalysisImportInfoMetricSchemaChange,
		ExternalAnalysisImportInfoMetrics,
		ExternalAnalysisImportInfoMultiFileRangeCoverage,
		ExternalAnalysisImportInfoProbeCoverage,
		ExternalAnalysisImportInfoProcessStepInfo,
		ExternalAnalysisImportInfoReport,
		ExternalAnalysisImportInfoTestExecution,
		ExternalAnalysisSimulinkCodeGenerationTraceInfo {

	private static final long serialVersionUID = 1L;

	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/**
	 * The uniform path to which the data in this import belongs.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The partition to which the results of the analysis should be added to.
	 */
	@JsonProperty("partition")
	protected @Nullable String partition = null;

	/**
	 * The repository ID to which the results of the analysis should be added to.
	 */
	@JsonProperty("repositoryId")
	protected @Nullable String repositoryId = null;

	/**
	 * The uniform paths of a report to which the results of the analysis should be added to.
	 */
	@JsonProperty("reportUniformPaths")
	protected Set<String> reportUniformPaths;

	/**
	 * Initializes the import info with the given uniform path which must not be null.
	 */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		// Rejects a null path up front, so getUniformPath can promise a non-null value and
		// interning never sees null.
		Preconditions.checkNotNull(uniformPath);
		// Interned because many import infos can refer to the same path, so equal paths share one
		// string instance.
		this.uniformPath = StringPool.intern(uniformPath);
		// Starts empty rather than null, so equals, hashCode and addReportUniformPath work before
		// any path is added.
		this.reportUniformPaths = new HashSet<>();
	}

	/**
	 * @return the collected data for this type
	 */
	public abstract ImportType getData();

	/**
	 * @return the uniform path as string. Can never be <code>null</code>, see {@link #uniformPath}.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * @return the uniform path as {@link UniformPath}.
	 */
	public UniformPath getUniformPathTyped() {
		// Parsed again on each call; callers that need it often should keep the result.
		return UniformPath.parse(uniformPath);
	}

	/**
	 * @return a set of additional uniform paths for cross file findings.
	 */
	public Set<String> getAdditionalUniformPaths() {
		return Collections.emptySet();
	}

	/**
	 * Creates the {@link ExternalAnalysisResult} for this import info object without adjusting it.
	 * For certain things like {@link ExternalAnalysisResultFindings}, the content needs to be provided and fetched
	 * from the backend. It ensures that the data is not adjusted one too many times as its only relative to the content.
	 */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * @return the concrete type of this import info. Useful for, e.g., processing the different types in various ways.
	 */
	public abstract EExternalAnalysisImportInfoType getImportInfoType();

	/**
	 * Helper method to test if the content or lineCount of the currently processed files needs to be known.
	 */
	public static boolean missesRequiredDataForAdjustment(@Nullable BasicTokenElementInfo content,
														  @Nullable Integer lineCount,
														  ExternalAnalysisImportInfo<?> importInfo) {
		// True only when the kind of adjustment this info performs needs the missing value;
		// content is checked before line count, matching the dispatch order in
		// createAdjustedAnalysisResult.
		return (content == null && importInfo instanceof IContentAdjustable)
				|| (lineCount == null && importInfo instanceof ILineAdjustable);
	}

	/**
	 * Creates the {@link ExternalAnalysisResult} for this import info object, adjusting it to the given content.
	 * For certain things like {@link ExternalAnalysisResultFindings}, the content needs to be provided and fetched
	 * from the backend. It ensures that the data is not adjusted one too many times as its only relative to the content.
	 */
	public final ExternalAnalysisResult<?> createAdjustedAnalysisResult(@Nullable BasicTokenElementInfo content,
																		  @Nullable Integer lineCount,
																		  String uniformPath,
																		  CodeScopeName codeScopeName,
																		  IFindingAdjuster.IFactory findingsAdjusterFactory,
																		  IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// Content adjustment wins if a subclass implements both interfaces, so only the content
		// must then be non-null.
		if (this instanceof IContentAdjustable contentAdjustable) {
			// Fails fast with the path in the message rather than passing null into the subclass
			// adjustment.
			Preconditions.checkNotNull(content, "Content was expected to be non-null for %s", uniformPath);
			return contentAdjustable.createAdjustedAnalysisResult(content, uniformPath, codeScopeName, findingsAdjusterFactory, dependencyAdjusterFactory);
		} else if (this instanceof ILineAdjustable lineAdjustable) {
			Preconditions.checkNotNull(lineCount, "Line count was expected to be non-null for %s", uniformPath);
			return lineAdjustable.createAdjustedAnalysisResult(lineCount, uniformPath);
		}
		// Types with neither interface ignore content and line count and yield the unadjusted
		// result.
		return createAnalysisResult();
	}

	/**
	 * Sets the partition to which the analysis result should be added.
	 */
	public void setPartition(String partition) {
		// Set-once rule: a second call fails even with the same value, because partition is only
		// null before the first call.
		Preconditions.checkState(this.partition == null, "Can't set partition twice.");
		this.partition = partition;
	}

	/**
	 * Returns the partition to which the analysis result should be added.
	 */
	public String getPartition() {
		// Throws when unset instead of returning null, so callers must set the partition before
		// reading it.
		Preconditions.checkState(partition != null, "May only get report partition if it was previously set.");
		return partition;
	}

	/**
	 * Returns the {@link #reportUniformPaths }.
	 */
	public Set<String> getReportUniformPaths() {
		// Returns the live set, so changes by callers bypass the duplicate check in
		// addReportUniformPath.
		return reportUniformPaths;
	}

	/**
	 * Adds the given report-uniform path to the {@link #reportUniformPaths}.
	 */
	public void addReportUniformPath(String reportUniformPath) {
		// A duplicate path is rejected with an exception instead of being ignored silently by the
		// set.
		Preconditions.checkState(!this.reportUniformPaths.contains(reportUniformPath), "Can't set report uniform path twice.");
		this.reportUniformPaths.add(reportUniformPath);
	}

	/**
	 * Sets the repositoryId to which the analysis result should be added.
	 */
	public void setRepositoryId(@Nullable String repositoryId) {
		// Unlike the partition, this may be overwritten and reset to null.
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the repository ID to which the external info should be added to.
	 */
	public @Nullable String getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @return <code>true</code> if this import info is belonging to a partial report. By default, this is always
	 * <code>false</code>.
	 */
	public boolean isPartOfPartialReport() {
		return false;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (o instanceof ExternalAnalysisImportInfo<?> that) {
			// Compares all four base fields; subclasses add their own data on top of this through
			// super.equals.
			return Objects.equals(uniformPath, that.getUniformPath()) && Objects.equals(partition, that.partition) && Objects.equals(
					repositoryId, that.repositoryId) && Objects.equals(reportUniformPaths, that.getReportUniformPaths());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals; the report path set is mutable, so adding to it while
		// the object sits in a hash collection changes its hash.
		return Objects.hash(uniformPath, partition, repositoryId, reportUniformPaths);
	}

	/**
	 * Interface for the adjustment results. Note: Specific to Findings adjustment.
	 */
	public interface IFindingAdjuster {

		/**
		 * Adjusts the given external findings using the provided content to detect the translation source-destination.
		 */
		List<IndexFinding> adjust(List<DetachedFinding> findings) throws SolmeRioException;

		/**
		 * Create an {@link IFindingAdjuster} for a specific uniform path given the content and code scope name.
		 */
		interface IFactory {
			IFindingAdjuster produce(String content, CodeScopeName codeScopeName, LocationAdjuster locationAdjuster);
		}

	}

	/**
	 * Interface for the adjustment results. Note: Specific to Dependency adjustment.
	 */
	public interface IDependencyAdjuster {

		/**
		 * Adjusts the given {@link ExternalDependencyInfo} using the provided content.
		 */
		ExternalDependencyInfo adjust(ExternalDependencyInfo dependencyInfo) throws SolmeRioException;

		/**
		 * Create an {@link IDependencyAdjuster} for a specific uniform path given the content
		 */
		interface Factory {
			IDependencyAdjuster produce(String content);
		}

	}

}
