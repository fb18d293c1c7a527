/*
 * Holds the response for the method history endpoints: the history entries, the cross-annotation
 * projects used, and a last tested timestamp. The constructor copies both collections into fields
 * the object creates itself, so later changes to the caller's collections do not reach it. Entries
 * are held in reverse natural order, and because a sorted set compares with compareTo, two entries
 * that compare as equal are kept only once.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Wrapper for the list of method history entries and the projects paths for cross-annotation projects to be able to
 * construct the full path for the execution history export feature.
 */
public class MethodHistoryEntriesWrapper {

	/**
	 * The same constants name both the serialised fields and the creator parameters, so writing
	 * and reading JSON use matching keys.
	 */
	private static final String METHOD_ENTRIES_PROPERTY = "methodEntries";
	private static final String CROSS_ANNOTATION_PROJECTS_PROPERTY = "crossAnnotationProjects";
	private static final String LAST_TESTED_TIMESTAMP_PROPERTY = "lastTestedTimestamp";

	/**
	 * The reversed TreeSet puts the highest entries by compareTo first; entries that compare equal
	 * collapse into one.
	 */
	@JsonProperty(METHOD_ENTRIES_PROPERTY)
	private final SortedSet<UserResolvedMethodHistoryEntry> methodEntries =
			new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();

	@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	private final List<PublicProjectId> crossAnnotationProjects =
			new ArrayList<>();

	/**
	 * Has no getter and is reachable only through JSON serialisation.
	 */
	@JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY)
	private final long lastTestedTimestamp;

	@JsonCreator
	public MethodHistoryEntriesWrapper(@JsonProperty(METHOD_ENTRIES_PROPERTY) SortedSet<UserResolvedMethodHistoryEntry> methodEntries,
									   @JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY) List<PublicProjectId> crossAnnotationProjects,
									   @JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY) long lastTestedTimestamp) {
		// addAll re-sorts the input into this set's reverse order, whatever order the argument
		// had.
		this.methodEntries.addAll(methodEntries);
		this.crossAnnotationProjects.addAll(crossAnnotationProjects);
		this.lastTestedTimestamp = lastTestedTimestamp;
	}

	public SortedSet<UserResolvedMethodHistoryEntry> getMethodEntries() {
		return methodEntries;
	}

	public List<PublicProjectId> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}

}
