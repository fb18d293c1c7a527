package com.melnevo.index.issues.radar.model;

import java.util.Date;

/** Is implemented by all classes that have some property of type {@link Date} to indicate a change at that point. */
public interface RadarChangeRecord extends Comparable<RadarChangeRecord> {

	/**
	 * The point in time used for ordering; compareTo implementations compare these dates.
	 */
	Date changeDate();
}
