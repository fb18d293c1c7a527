/*
 * Server option holding the pre-commit analysis limits: file count, per-file size string, minimum
 * wait between analyses per user, maximum age of a branch's last commit, and maximum branches per
 * user. Jackson maps the fields by property name. The two branch limits are nullable Integers
 * whose getters fall back to defaults of 7 days and 10 branches, so a null stored value still
 * yields a limit. validate returns the message of the first failing check, or null when all checks
 * pass.
 */
package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Limits for the pre-commit analysis. */
@ExportToTypeScript
@Option(id = PreCommitLimitsOption.OPTION_ID, name = PreCommitLimitsOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class PreCommitLimitsOption implements IOption {

	private static final String MAX_COMMIT_AGE_PROPERTY = "maxCommitAge";
	private static final int MAX_COMMIT_AGE_DEFAULT = 7;
	private static final String MAX_USER_BRANCHES_PROPERTY = "maxUserBranches";
	private static final int MAX_USER_BRANCHES_DEFAULT = 10;

	private static final long serialVersionUID = 1L;

	/** Option id. */
	public static final String OPTION_ID = "precommit.limit.options";

	/** Option name. */
	public static final String OPTION_NAME = "Pre-Commit Limits";

	/** Explanation of possible unit for file size properties. */
	public static final String FILE_SIZE_UNIT_EXPLANATION = "The size can be given with a unit [B, KB, KiB, MB, MiB, "
			+ "GB, GiB]. A size without unit is interpreted as bytes.";

	/** Maximum number of files */
	@JsonProperty("fileCount")
	@OptionFieldDescription(name = "Maximum number of added or modified files per pre-commit analysis")
	public int fileCount = 20;

	/** Maximum file size */
	@JsonProperty("fileSize")
	@OptionFieldDescription(name = "Maximum size per file per pre-commit analysis", description = FILE_SIZE_UNIT_EXPLANATION)
	public String fileSize = "1 MB";

	/** Minimum time limit per User */
	@JsonProperty("timeLimit")
	@OptionFieldDescription(name = "Minimum waiting time between two pre-commit analyses per user (in seconds)")
	public int timeLimit = 5;

	/** Maximum commit age */
	@JsonProperty(MAX_COMMIT_AGE_PROPERTY)
	@OptionFieldDescription(name = "Maximum age of the last commit to a pre-commit branch (in days)", description = "Branches whose last commit exceeds the maximum age are discarded wholesale on a daily basis; they are not rejected immediately.")
	private @Nullable Integer maxCommitAge = MAX_COMMIT_AGE_DEFAULT;

	/** Getter for maximum commit age */
	@JsonGetter(MAX_COMMIT_AGE_PROPERTY)
	public int getMaxCommitAge() {
		// A null field, for example one set to null during deserialization, is read as the 7-day
		// default.
		return maxCommitAge != null ? maxCommitAge : MAX_COMMIT_AGE_DEFAULT;
	}

	/** Setter for maximum commit age */
	public void setMaxCommitAge(int maxCommitAge) {
		// The setter takes a primitive, so a value set through it is never null.
		this.maxCommitAge = maxCommitAge;
	}

	/** Maximum user pre-commit branches */
	@JsonProperty(MAX_USER_BRANCHES_PROPERTY)
	@OptionFieldDescription(name = "Maximum number of pre-commit branches per user", description = "Branches exceeding this limit are discarded on a daily basis; they are not rejected immediately.")
	private @Nullable Integer maxUserBranches = MAX_USER_BRANCHES_DEFAULT;

	/** Getter for maximum user pre-commit branches */
	@JsonGetter(MAX_USER_BRANCHES_PROPERTY)
	public int getMaxUserBranches() {
		return maxUserBranches != null ? maxUserBranches : MAX_USER_BRANCHES_DEFAULT;
	}

	/** Setter for maximum user pre-commit branches */
	public void setMaxUserBranches(int maxUserBranches) {
		this.maxUserBranches = maxUserBranches;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Each check rejects only negative values, so zero passes.
		if (fileCount < 0) {
			return "Maximum number of files per pre-commit analysis " + " must be positive.";
		}

		try {
			// The size string may carry a unit, as the default "1 MB" does; a string that fails to
			// parse becomes an error message instead of an exception.
			long fileSizeLong = FileSystemUtils.parseDataSize(fileSize);
			if (fileSizeLong < 0) {
				return "Maximum size of files per pre-commit analysis " + " must be positive.";
			}
		} catch (NumberFormatException exception) {
			return "Maximum size of files per pre-commit analysis is " + "not a valid size.";
		}

		if (timeLimit < 0) {
			return "Minimum waiting time between pre-commit analyses per user must be positive.";
		}

		// The getters are checked instead of the fields, so a null limit is validated as its
		// default.
		if (getMaxCommitAge() < 0) {
			return "Maximum age of the last commit to a pre-commit branch must be positive.";
		}

		if (getMaxUserBranches() < 0) {
			return "Maximum number of pre-commit branches per user must be positive.";
		}

		// Null signals that every limit is valid.
		return null;
	}
}
