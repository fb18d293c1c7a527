package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;

import java.util.EnumMap;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The number of log entries per log level in the log index of one project (the maintenance project standing for the
 * global index).
 *
 * @param projectId   The project the log index belongs to.
 * @param frequencies The number of entries per log level.
 */
public record ProjectLogLevelFrequencies(@JsonProperty("projectId") PublicProjectId projectId,
		@JsonProperty("frequencies") Map<EIndexLogLevel, Integer> frequencies) {

	/**
	 * Creates the frequencies of a project from the counts of a log index, which has one entry per
	 * {@link EIndexLogLevel}, indexed by its ordinal.
	 */
	public static ProjectLogLevelFrequencies fromIndexFrequencies(PublicProjectId projectId, int[] levelFrequencies) {
		Map<EIndexLogLevel, Integer> frequencies = new EnumMap<>(EIndexLogLevel.class);
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			frequencies.put(level, levelFrequencies[level.ordinal()]);
		}
		return new ProjectLogLevelFrequencies(projectId, frequencies);
	}

	/**
	 * Sums the frequencies of two log indexes of the same project (e.g. its service and its worker critical event
	 * logs). The project of the first is kept.
	 */
	public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies first,
			ProjectLogLevelFrequencies second) {
		Map<EIndexLogLevel, Integer> frequencies = new EnumMap<>(first.frequencies);
		second.frequencies.forEach((level, count) -> frequencies.merge(level, count, Integer::sum));
		return new ProjectLogLevelFrequencies(first.projectId, frequencies);
	}
}
