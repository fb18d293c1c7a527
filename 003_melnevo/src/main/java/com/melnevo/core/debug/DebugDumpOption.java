package com.melnevo.core.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Option that specifies if debug dumps will be written and based on some conditions. */
@ExportToTypeScript
@Option(id = DebugDumpOption.OPTION_ID, name = DebugDumpOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class DebugDumpOption implements IOption {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Option ID */
	public static final String OPTION_ID = "debug-dump";

	/** Option name */
	public static final String OPTION_NAME = "Debug Dump";

	/** The default maximum age in days before a debug dump is removed by the cleanup. */
	private static final int DEFAULT_MAX_AGE_DAYS = 30;

	/** Default pattern that matches any project ID and any event name. */
	private static final String MATCH_ALL_PATTERN = ".*";

	/**
	 * Whether debug dumps are written. Even if enabled, a dump is only written if the path is set and the patterns
	 * match.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable debug dumps", description = "If enabled, debug dumps of the system state are written to disk. This is a debugging-only feature and should stay disabled during normal operation.")
	public boolean enabled = false;

	/** If enabled, an anonymized dump is generated in addition to the regular one. */
	@JsonProperty("anonymize")
	@OptionFieldDescription(name = "Anonymize debug dumps", description = "If enabled, an anonymized debug dump is generated in addition to the regular debug dump.")
	public boolean anonymize = false;

	/** The directory where debug dumps are written. */
	@JsonProperty("path")
	@OptionFieldDescription(name = "Debug dump path", description = "Directory where debug dumps are written. Must be set for debug dumps to be produced.")
	public String path = "";

	/**
	 * Regular expression (Java regex syntax) that a project ID has to match for a debug dump to be written for it.
	 * Events that are not associated with a project are not checked against it.
	 */
	@JsonProperty("projectsPattern")
	@OptionFieldDescription(name = "Projects include pattern", description = "Regular expression matched against project IDs. Debug dumps are only written for matching projects.")
	public String projectsPattern = MATCH_ALL_PATTERN;

	/** Regular expression (Java regex syntax) that an event name has to match for a debug dump to be written. */
	@JsonProperty("eventsPattern")
	@OptionFieldDescription(name = "Events include pattern", description = "Regular expression matched against event names. Debug dumps are only written for matching events.")
	public String eventsPattern = MATCH_ALL_PATTERN;

	/** Cron expression (Linux syntax) defining how often the cleanup job should run. */
	@JsonProperty("schedule")
	@OptionFieldDescription(name = "Cleanup schedule", description = "Cron expression (5 fields) defining how often outdated debug dumps are removed, e.g. \"@weekly\". Leave empty to disable the cleanup.")
	@ScheduleOption(triggerClass = DebugDumpCleanupTrigger.class)
	public String schedule = "";

	/**
	 * Debug dumps older than this number of days are removed by the cleanup. The check is based on the last
	 * modification time of each dump.
	 */
	@JsonProperty("maxAgeDays")
	@OptionFieldDescription(name = "Debug dump age limit", description = "Age threshold in days. Debug dumps older than this are removed when the cleanup runs.")
	public int maxAgeDays = DEFAULT_MAX_AGE_DAYS;

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// An empty path with dumping enabled would silently write nothing, so it is rejected here
		// rather than ignored at dump time.
		if (enabled && StringUtils.isEmpty(path)) {
			return "A debug dump path must be set when debug dumps are enabled.";
		}
		// This rejects zero and negative ages, which would make every existing dump outdated,
		// including ones written just before the cleanup.
		if (maxAgeDays < 1) {
			return "Debug dump age limit must be at least 1 day.";
		}

		// The projects pattern is checked first, so when both patterns are invalid only its error
		// is reported.
		String error = validatePattern(projectsPattern, "Projects include pattern");
		if (error != null) {
			return error;
		}
		return validatePattern(eventsPattern, "Events include pattern");
	}

	/** Returns an error message if the given pattern is null or not a valid regular expression. */
	private static @Nullable String validatePattern(@Nullable String pattern, String fieldName) {
		// Null is possible when the stored option leaves the field out, since Jackson does not
		// apply the field default for an explicit null.
		if (pattern == null) {
			return fieldName + " must not be null.";
		}
		try {
			// The compiled pattern is discarded; the registry compiles the patterns again and
			// caches them when they are used.
			Pattern.compile(pattern);
			return null;
		} catch (PatternSyntaxException e) {
			return fieldName + " is not a valid regular expression: " + e.getMessage();
		}
	}

}
