/*
 * Serializable pair of a timestamp and an identifier, with a comparator that orders by timestamp
 * first and breaks ties by identifier.
 */
package com.melnevo.core.utils;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public record TimestampedInteraction(Long timestamp, String identifier) implements Serializable {

	public static final Comparator<TimestampedInteraction> TIMESTAMPED_INTERACTION_COMPARATOR = Comparator.comparingLong(TimestampedInteraction::timestamp).thenComparing(TimestampedInteraction::identifier);
}
