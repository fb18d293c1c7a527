package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains external file specific information which can be adjusted to the current file content to back findings up
 * directly on the IIndex layer avoiding an additional indirection through the content.
 */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
public abstract class ExternalAnalysisImportInfo<ImportType> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Uniform path specified in the uploaded file. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Report group partition of the report containing this data. */
	@JsonProperty("partition")
	private @Nullable String partition = null;

	/** Repository id of the report containing this data. */
	@JsonProperty("repositoryId")
	private @Nullable String repositoryId = null;

	/** Path of the report containing this uniform data. May differ from the actual path. */
	@JsonProperty("reportUniformPath")
	private @Nullable String reportUniformPath = null;

	protected ExternalAnalysisImportInfo(String uniformPath) {
		Preconditions.checkNotNull(uniformPath);
		// interned so that identical paths share one string instance
		this.uniformPath = StringPool.intern(uniformPath);
	}

	/** Get the data that will be imported. */
	abstract public ImportType getData();

	/** Get the uniform path of the file this data belongs to. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Transforms imported data into analysis results of the main pipeline. This may not be the single analysis result
	 * but a part of it.
	 */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/** Returns true if all required data is supplied to perform an adjustment. */
	public static boolean hasRequiredDataForAdjustment(BasicTokenElementInfo content, TokenElementLineInfo lineInfo,
			ExternalAnalysisImportInfo<?> importInfo) {
		// True unless a content-adjustable info lacks content or a line-adjustable info lacks line
		// info; infos implementing neither interface always pass.
		return ((content != null) || !(importInfo instanceof IContentAdjustable)) && (
				(lineInfo != null) || !(importInfo instanceof ILineAdjustable)
		);
	}

	/**
	 * Transforms imported data into adjusted analysis results of the main pipeline.
	 */
	public final ExternalAnalysisResult<?> createAdjustedAnalysisResult(@Nullable BasicTokenElementInfo content,
			@Nullable TokenElementLineInfo lineInfo, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {
		// Content adjustment is checked first, so a type implementing both interfaces is adjusted
		// by content and its line info is ignored.
		if (this instanceof IContentAdjustable) {
			// Fails fast with the path in the message instead of a later null dereference inside
			// the adjuster.
			Preconditions.checkNotNull(content, "Content was expected to be non-null for %s", uniformPath);
			return ((IContentAdjustable) this).createAdjustedAnalysisResult(content, uniformPath, findingsAdjusterFactory,
					dependencyAdjusterFactory);
		} else if (this instanceof ILineAdjustable) {
			Preconditions.checkNotNull(lineInfo, "Line info was expected to be non-null for %s", uniformPath);
			return ((ILineAdjustable) this).createAdjustedAnalysisResult(lineInfo, uniformPath);
		} else {
			// Types that need no adjustment fall back to the unadjusted result, and both arguments
			// may then be null.
			return createAnalysisResult();
		}
	}

	/** Sets the partition where this data is attached. May only be set once. */
	public void setPartition(String partition) {
		// Partition is write-once; a second call throws IllegalStateException even with the same
		// value.
		Preconditions.checkArgument(partition != null, "Can't set partition to null.");
		Preconditions.checkState(this.partition == null, "Can't set partition twice.");
		this.partition = partition;
	}

	/** Partition where this data is attached. */
	public String getPartition() {
		// Throws if read before setPartition, so callers must set it first; the nullable field is
		// never returned.
		Preconditions
				.checkState(partition != null, "May only get report partition if it was previously set.");
		return partition;
	}

	/**
	 * Path of the report containing this uniform data. May differ from the actual path.
	 */
	public String getReportUniformPath() {
		// Like the partition, this must be set before it is read.
		Preconditions.checkState(reportUniformPath != null,
				"May only get report uniform path if it was previously set.");
		return reportUniformPath;
	}

	/** Set path of the report containing this uniform data. May differ from the actual path. */
	public void setReportUniformPath(String reportUniformPath) {
		Preconditions.checkArgument(reportUniformPath != null, "Can't set report uniform path to null.");
		Preconditions.checkState(this.reportUniformPath == null, "Can't set report uniform path twice.");
		this.reportUniformPath = reportUniformPath;
	}

	/**
	 * Set repository id of the report containing this uniform data.
	 */
	public void setRepositoryId(@Nullable String repositoryId) {
		// Unlike partition and report path, this may be null and may be overwritten any number of
		// times.
		this.repositoryId = repositoryId;
	}

	/**
	 * Get the repository id of the report containing this uniform data.
	 */
	public @Nullable String getRepositoryId() {
		return repositoryId;
	}

	/**
	 * Returns the uniform paths, besides {@link #getUniformPath()}, that this import info holds data for (e.g. the
	 * other files of a cross-file coverage). By default, there are none.
	 */
	public Set<String> getAdditionalUniformPaths() {
		return Collections.emptySet();
	}

	/** Returns the type of this import info: the {@link EExternalAnalysisImportInfoType} of its class. */
	public EExternalAnalysisImportInfoType getImportInfoType() {
		for (EExternalAnalysisImportInfoType type : EExternalAnalysisImportInfoType.values()) {
			if (type.importInfoClass == getClass()) {
				return type;
			}
		}
		throw new IllegalStateException("No import info type for " + getClass().getName());
	}

	/** Returns whether this import info belongs to a partial report. By default, this is always false. */
	public boolean isPartOfPartialReport() {
		return false;
	}

	/**
	 * Estimates the size in bytes that this object has in memory
	 */
	public long getEstimatedSizeBytes() {
		// A rough estimate: string lengths are counted as one byte per character, and the uniform
		// path and repository id are not counted. Example: partition "main" plus report path
		// "a/b.xml" gives 32 + 4 + 7 = 43.
		long size = 32L; // Approximate object header size

		// Add field sizes
		if (partition != null) {
			size += partition.length();
		}
		if (reportUniformPath != null) {
			size += reportUniformPath.length();
		}

		return size;
	}

	/** Interface for an adjuster of file related findings. */
	public interface IFindingAdjuster {

		/** Adjusts the given findings. */
		List<IndexFinding> adjust(List<DetachedFinding> findings) throws SolmeRioException;

		/**
		 * Receives the imported content the findings refer to together with an adjuster that maps
		 * their locations to the current content.
		 */
		interface IFactory {

			/** Produces a new finding adjuster with the given parameters. */
			IFindingAdjuster produce(String content, LocationAdjuster locationAdjuster);
		}
	}

	/** Interface for an adjuster of file related dependency info. */
	public interface IDependencyAdjuster {

		/** Adjusts the given dependency info. */
		ExternalDependencyInfo adjust(ExternalDependencyInfo dependencies) throws SolmeRioException;

		/**
		 * Receives the current file text the dependency info is adjusted against.
		 */
		interface Factory {

			/** Produces a new dependency adjuster with the given parameters. */
			IDependencyAdjuster produce(String content);
		}
	}
}
