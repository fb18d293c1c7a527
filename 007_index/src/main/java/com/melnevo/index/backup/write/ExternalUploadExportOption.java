package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An {@link ExternalUploadExportOption} defines applicability rules for certain external data uploads, together with
 * the {@link EExternalDataExportGranularity} to use for them.
 * <p>
 * The export option is applicable for an upload if (1) the upload's project matches the {@link #projectPattern}, (2)
 * its upload timestamp is lower than {@link #beforeTimestamp}, (3) its branch matches the {@link #branchPattern}, and
 * (4) its partition matches the {@link #partitionPattern}. A missing project or partition always matches.
 */
@IndexValueClass
public class ExternalUploadExportOption implements Serializable {

	/**
	 * Required for {@link Serializable}.
	 */
	private static final long serialVersionUID = 1L;

	/** The export granularity. */
	@JsonProperty("granularity")
	private final EExternalDataExportGranularity granularity;

	/** The kind of data this option applies to. */
	@JsonProperty("target")
	private final EExternalDataExportTarget target;

	/** Only uploads with a timestamp lower than this are matched. */
	@JsonProperty("beforeTimestamp")
	private final long beforeTimestamp;

	/** Regex for the branch name. */
	@JsonProperty("branchPattern")
	private final String branchPattern;

	/** Regex for the partition. */
	@JsonProperty("partitionPattern")
	private final String partitionPattern;

	/** Regex for the project ID. */
	@JsonProperty("projectPattern")
	private final String projectPattern;

	/** Lazily compiled {@link #branchPattern}. */
	@JsonIgnore
	private transient Pattern compiledBranchPattern;

	/** Lazily compiled {@link #partitionPattern}. */
	@JsonIgnore
	private transient Pattern compiledPartitionPattern;

	/** Lazily compiled {@link #projectPattern}. */
	@JsonIgnore
	private transient Pattern compiledProjectPattern;

	/** Constructor. */
	public ExternalUploadExportOption(EExternalDataExportGranularity granularity, EExternalDataExportTarget target,
			long beforeTimestamp,
									  String branchPattern, String partitionPattern, String projectPattern) {
		this.granularity = granularity;
		this.target = target;
		this.beforeTimestamp = beforeTimestamp;
		this.branchPattern = branchPattern;
		this.partitionPattern = partitionPattern;
		this.projectPattern = projectPattern;
	}

	/**
	 * Returns true if the export kind is applicable.
	 */
	public boolean isApplicableFor(EExternalDataExportTarget kind) {
		// An option targeting ALL applies to every kind of data.
		return kind == target || target == EExternalDataExportTarget.ALL;
	}

	/**
	 * Returns true if this option applies to the given data.
	 */
	public boolean isApplicableFor(@Nullable PublicProjectId project, String branch, @Nullable String partition, long timestamp) {
		// The project is matched by its toString form and all patterns must match the whole
		// string, not a part; a null project or partition always matches, but the branch is
		// required.
		return (project == null || getCompiledProjectPattern().matcher(project.toString()).matches()) &&
				timestamp < beforeTimestamp &&
				getCompiledBranchPattern().matcher(branch).matches() &&
				(partition == null || getCompiledPartitionPattern().matcher(partition).matches());
	}

	/**
	 * Returns the compiled {@link #branchPattern}, compiling it if necessary.
	 */
	private Pattern getCompiledBranchPattern() {
		// Patterns are transient and compiled on first use, so they are rebuilt after
		// deserialization; an invalid regex only fails here, with PatternSyntaxException.
		// Unsynchronized, so concurrent callers may each compile once, which gives equal results.
		if (compiledBranchPattern == null) {
			compiledBranchPattern = Pattern.compile(branchPattern);
		}
		return compiledBranchPattern;
	}

	/**
	 * Returns the compiled {@link #partitionPattern}, compiling it if necessary.
	 */
	private Pattern getCompiledPartitionPattern() {
		if (compiledPartitionPattern == null) {
			compiledPartitionPattern = Pattern.compile(partitionPattern);
		}
		return compiledPartitionPattern;
	}

	/**
	 * Returns the compiled {@link #projectPattern}, compiling it if necessary.
	 */
	private Pattern getCompiledProjectPattern() {
		if (compiledProjectPattern == null) {
			compiledProjectPattern = Pattern.compile(projectPattern);
		}
		return compiledProjectPattern;
	}

	/**
	 * Returns the granularity.
	 */
	public EExternalDataExportGranularity getGranularity() {
		return granularity;
	}

}
