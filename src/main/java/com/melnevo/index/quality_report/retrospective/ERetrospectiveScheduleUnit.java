package com.melnevo.index.quality_report.retrospective;

import java.time.temporal.ChronoUnit;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The units of time by which a {@link RetrospectiveSchedule} repeats. */
@IndexValueClass(containedInBackup = true)
public enum ERetrospectiveScheduleUnit {

	/** Days. */
	DAYS(ChronoUnit.DAYS),

	/** Weeks. */
	WEEKS(ChronoUnit.WEEKS),

	/** Calendar months. */
	MONTHS(ChronoUnit.MONTHS),

	/** Calendar years. */
	YEARS(ChronoUnit.YEARS);

	/** The corresponding unit of the time API. */
	private final ChronoUnit chronoUnit;

	ERetrospectiveScheduleUnit(ChronoUnit chronoUnit) {
		this.chronoUnit = chronoUnit;
	}

	/** Returns the corresponding unit of the time API. */
	public ChronoUnit toChronoUnit() {
		return chronoUnit;
	}
}
