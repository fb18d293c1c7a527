package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The review baseline date. For an analysis the code review information is ignored for the findings up to including the baseline date.
 * The date is stored as String in the format yyyy-MM-dd.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
@Option(id = CodeReviewBaselineOption.OPTION_ID, name = CodeReviewBaselineOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.CODE_REVIEW)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "review.baseline";
	public static final String OPTION_NAME = "Code Review Baseline Date. When changing this value, a full re-analysis of the project is necessary.";

	private static final String BASELINE_DATE_FORMAT = "yyyy-MM-dd";

	private static final DateTimeFormatter BASELINE_DATE_FORMATTER = DateTimeFormatter.ofPattern(BASELINE_DATE_FORMAT);

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The baseline date. A null or empty string is treated as no baseline date and the
	 * option is ignored.
	 */
	@OptionFieldDescription(name = "The baseline date using the format " + BASELINE_DATE_FORMAT)
	@JsonProperty("baselineDate")
	public String baselineDate = null;

	/**
	 * @see IOption#validate(IStorageInfo, InstanceConfiguration)
	 */
	@Override
	public String validate(IStorageInfo storagePath, InstanceConfiguration instanceConfiguration) {
		try {
			// Only the parse result matters here. A null or empty date passes validation.
			getBaselineDate();
		} catch (ParseException | DateTimeParseException e) {
			return "Invalid date. Expected format: " + BASELINE_DATE_FORMAT;
		}
		return null;
	}

	private LocalDate getBaselineDate() throws ParseException {
		if (StringUtils.isEmpty(baselineDate)) {
			return null;
		}
		// Throws DateTimeParseException, not ParseException, on bad input. The formatter requires
		// exactly yyyy-MM-dd, for example 2020-01-31.
		return LocalDate.parse(baselineDate, BASELINE_DATE_FORMATTER);
	}

	/**
	 * Method to set the baseline from Java code. If used outside tests, keep in
	 * mind that a resource synchronization should happen afterwards.
	 */
	@VisibleForTesting
	void setBaseline(LocalDate baselineDate) {
		// A null argument throws NullPointerException. The baseline cannot be cleared this way.
		this.baselineDate = baselineDate.format(BASELINE_DATE_FORMATTER);
	}

	/**
	 * Returns the baseline option. If it is "null" or invalid, it returns -1 so
	 * that the static baseline option is respected. If it is a correct date, the
	 * timestamp for the given date at midnight is returned.
	 */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		// The cast relies on the registry returning this option class for OPTION_ID. A null result
		// falls through to -1.
		CodeReviewBaselineOption baselineOptions = (CodeReviewBaselineOption) ProjectOptionRegistry.getInstance()
				.getOption("<p>", OPTION_ID, null, CodeReviewBaselineOption.class,
						projectOptionIndex);
		if (baselineOptions != null) {
			try {
				LocalDate baselineDate = baselineOptions.getBaselineDate();
				if (baselineDate == null) {
					// option unset, disabled
					return -1L;
				}
				// Midnight at the start of the day in the configured zone, not UTC, so the
				// millisecond value depends on DateTimeUtils.getZone().
				return baselineDate.atStartOfDay(DateTimeUtils.getZone()).toInstant().toEpochMilli();
			} catch (ParseException | DateTimeParseException e) {
				// Invalid stored values are logged and treated like an unset option rather than
				// failing the analysis.
				LOGGER.error("Failed to parse base line, so ignoring this option: " + e.getMessage(), e);
			}
		}
		return -1L;
	}
}
