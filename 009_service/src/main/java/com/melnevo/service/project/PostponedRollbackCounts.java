package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Stores the postponed rollback counts per project.
 */
public class PostponedRollbackCounts {

	/** The name for the counts property in the persisted JSON */
	private static final String COUNTS_PROPERTY = "counts";

	/**
	 * Serialized under the same property name the creator reads, so persisted JSON round-trips
	 * through this class.
	 */
	@JsonProperty(COUNTS_PROPERTY)
	private final Map<PublicProjectId, Integer> counts;

	@JsonCreator
	public PostponedRollbackCounts(@JsonProperty(COUNTS_PROPERTY) Map<PublicProjectId, Integer> counts) {
		// The given map is stored as passed; a null map from JSON stays null.
		this.counts = counts;
	}

}
