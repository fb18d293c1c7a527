package com.melnevo.index.quality_report.retrospective;

import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Holds the start / end time for a single retrospective to generate as well as the title for that retrospective.
 */
public record RetroToGenerate(long startTime, long endTime, String name) {

	/**
	 * Only the date is formatted, so two retros ending on the same day get the same title dates.
	 */
	private static final DateTimeFormatter RETROSPECTIVE_DATE_FORMATTER = DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd");

	/** Applies the run's title template to a retro generated in [startTime, endtime] */
	public static RetroToGenerate applyTitleTemplate(long startTime, long endTime, String name) {

		// Every occurrence of each placeholder is replaced, and a title without placeholders is
		// kept as it is.
		return new RetroToGenerate(startTime, endTime,
				name.replace("{start_date}", DateTimeUtils.formatTimestamp(startTime, RETROSPECTIVE_DATE_FORMATTER))
						.replace("{end_date}", DateTimeUtils.formatTimestamp(endTime, RETROSPECTIVE_DATE_FORMATTER))
		);
	}
}
