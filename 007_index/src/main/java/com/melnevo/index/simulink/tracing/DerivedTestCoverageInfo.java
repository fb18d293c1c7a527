package com.melnevo.index.simulink.tracing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.SimulinkModelInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents derived code coverage information for Simulink elements, calculated from the source locations mapped to
 * each element and the line coverage of these source files.
 */
@IndexValueClass
public class DerivedTestCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1;

	/** The coverage information for all the elements (Simulink blocks, and the model itself). */
	@JsonProperty("infos")
	private final List<ElementCoverageInfo> infos = new ArrayList<>();

	/** Lazily built mapping from 'elementId' (see {@link ElementCoverageInfo#elementId}) to the entries of {@link #infos} */
	private transient Map<String, ElementCoverageInfo> idToInfo;

	/**
	 * Drops mapped locations in the given files from every element; the lookup map is reset so it
	 * is rebuilt from the current list on next use.
	 */
	public void removeSourceFiles(Set<String> deletedFiles) {
		infos.forEach(info -> info.removeSourceFiles(deletedFiles));
		idToInfo = null;
	}

	/**
	 * Makes the element list match the model exactly: one entry for the model name and one per
	 * block ID, with no extras and no duplicates.
	 */
	public void adjustToModel(SimulinkModelInfo modelInfo) {
		Set<String> allBlockIds = new HashSet<>(modelInfo.getBlockIds());
		allBlockIds.add(modelInfo.getModelName());

		// remove unnecessary ones already there first
		infos.removeIf(info -> !allBlockIds.contains(info.elementId));
		// What remains after this are the IDs that have no entry yet; existing entries keep their
		// mapped locations.
		allBlockIds.removeAll(new HashSet<>(CollectionUtils.map(infos, info -> info.elementId)));

		// add any missing ones
		for (String id : allBlockIds) {
			infos.add(new ElementCoverageInfo(id));
		}

		// Entries were added and removed, so the cached ID lookup would be stale.
		idToInfo = null;
	}

	/** Inserts a mapped source location at the Simulink element with the given ID */
	public void insertSourceLocation(String elementId, TextRegionLocation location) {
		ElementCoverageInfo info = getInfo(elementId);
		if (info != null) {
			info.mappedLocations.add(location);
		}
	}

	private ElementCoverageInfo getInfo(String elementId) {
		ensureIdToInfo();
		return idToInfo.get(elementId);
	}

	private void ensureIdToInfo() {
		if (idToInfo == null) {
			// Collectors.toMap throws on duplicate element IDs, so this relies on infos holding
			// each ID once, as adjustToModel ensures.
			idToInfo = infos.stream().collect(Collectors.toMap(ElementCoverageInfo::getElementId, x -> x));
		}
	}

	/**
	 * A path appears once per mapped location, so the stream can hold the same path many times.
	 */
	public Stream<String> getSourceUniformPathAsStream() {
		return infos.stream().flatMap(info -> info.mappedLocations.stream()).map(ElementLocation::getUniformPath);
	}

	/**
	 * Recalculates the covered/coverable number of lines for each Simulink element. Each mapped source location of a
	 * Simulink element is credited towards that element and all its parent elements. Within one element, each source
	 * line is counted at most once.
	 */
	public void recalculateCoverage(Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		// The sets are recreated on every run because they are transient and null after
		// deserialization; compacting first merges overlapping ranges into fewer locations.
		for (ElementCoverageInfo info : infos) {
			info.coverableLineLocations = new HashSet<>();
			info.coveredLineLocations = new HashSet<>();
			info.compactMappedLocations();
		}

		// getAffectedInfos reads idToInfo directly, so the map must exist before the loop.
		ensureIdToInfo();
		for (ElementCoverageInfo info : infos) {
			// Every line is credited to this element and each ancestor; the sets keep a line
			// counted once per element even when children share it.
			List<ElementCoverageInfo> affected = getAffectedInfos(info);
			for (TextRegionLocation location : info.mappedLocations) {
				updateAffectedForLocation(affected, location, sourcePathToCoverageInfo);
			}
		}

		// Totals are taken only after all elements have contributed, since a child adds lines to
		// its parents' sets.
		for (ElementCoverageInfo info : infos) {
			info.coverableLines = info.coverableLineLocations.size();
			info.coveredLines = info.coveredLineLocations.size();
		}
	}

	private static void updateAffectedForLocation(List<ElementCoverageInfo> affected, TextRegionLocation location,
			Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		// A location whose path is missing from the map gives null here and fails below, so every
		// mapped path needs a coverage entry.
		LineCoverageInfo coverageInfo = sourcePathToCoverageInfo.get(location.getUniformPath());
		for (int line = location.getRawStartLine();
			 line <= location.getRawEndLine(); line++) {
			ELineCoverage coverage = coverageInfo.getLineCoverage(line);
			if (coverage != null) {
				// Keys like "src/a.c:12" let the same line from different locations or children
				// count once.
				String locationString = location.getUniformPath() + ":" + line;
				// Covered cases fall through on purpose: a covered line is also coverable, so it
				// lands in both sets; NOT_COVERED only counts as coverable.
				switch (coverage) {
					case FULLY_COVERED:
					case PARTIALLY_COVERED:
						affected.forEach(info -> info.coveredLineLocations.add(locationString));
					case NOT_COVERED:
						affected.forEach(info -> info.coverableLineLocations.add(locationString));
				}
			}
		}
	}

	/**
	 * Simulink elements are nested via hierarchical element IDs. If we have the element ID 'Model/Subsystem', then all
	 * source locations of that Simulink element also count as source locations of the parent element 'Model'. This
	 * returns the given element together with all its existing parent elements.
	 */
	private List<ElementCoverageInfo> getAffectedInfos(ElementCoverageInfo info) {
		List<ElementCoverageInfo> affected = new ArrayList<>();
		affected.add(info);

		// walk up the element hierarchy
		ElementCoverageInfo nestedInfo = info;
		// Example: for "M/S/B" this adds "M/S" and then "M" if they have entries; the walk stops
		// at the first missing ancestor, so higher ones are skipped.
		while (nestedInfo != null && nestedInfo.getElementId().contains("/")) {
			nestedInfo = idToInfo.get(StringUtils.removeLastPart(nestedInfo.getElementId(), '/'));
			if (nestedInfo != null) {
				affected.add(nestedInfo);
			}
		}
		return affected;
	}

	/** Sorts the contained element coverage infos and their mapped locations. */
	public void sort() {
		// Orders entries by element ID, which puts the model name before its blocks when block IDs
		// start with "Model/".
		Collections.sort(infos);
		for (ElementCoverageInfo info : infos) {
			Collections.sort(info.mappedLocations, Comparator.comparing(TextRegionLocation::toLocationString));
		}
	}

	/**
	 * Returns the first entry after sorting, meant as the model itself; with no entries it returns
	 * 0.
	 */
	public int getFirstInfoCoverableLines() {
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coverableLines;
	}

	public int getFirstInfoCoveredLines() {
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coveredLines;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ElementCoverageInfo info : infos) {
			builder.append(info.toString()).append("\n");
		}
		return builder.toString();
	}

	@IndexValueClass
	private static class ElementCoverageInfo implements Serializable, Comparable<ElementCoverageInfo> {

		private static final long serialVersionUID = 1L;

		/** {@link SimulinkModelInfo#getModelName()} or one of {@link SimulinkModelInfo#getBlockIds()} */
		@JsonProperty("elementId")
		private final String elementId;

		@JsonProperty("coverableLines")
		private int coverableLines;

		@JsonProperty("coveredLines")
		private int coveredLines;

		/** The list of source file locations mapped to this Simulink element. */
		@JsonProperty("mappedLocations")
		private final List<TextRegionLocation> mappedLocations = new ArrayList<>();

		/**
		 * Temporary caches that are filled internally and later transformed into the final coverableLines /
		 * coveredLines (see {@link DerivedTestCoverageInfo#recalculateCoverage(Map)}).
		 */
		private transient Set<String> coverableLineLocations;
		private transient Set<String> coveredLineLocations;

		public ElementCoverageInfo(String elementId) {
			this.elementId = elementId;
		}

		public void removeSourceFiles(Set<String> deletedFiles) {
			mappedLocations.removeIf(location -> deletedFiles.contains(location.getUniformPath()));
		}

		@Override
		public int compareTo(ElementCoverageInfo other) {
			return elementId.compareTo(other.elementId);
		}

		public String getElementId() {
			return elementId;
		}

		/**
		 * Merges location declarations together to get a compact and minimal list of mapped locations. This transforms
		 * a list of e.g. [File.cpp:1-3, File.cpp:2-5, File.cpp:6-10, File2.cpp:200-250] into [File.cpp:1-10,
		 * File2.cpp:200-250]. These joined locations depend on whether a) source locations refer to the same file, and
		 * b) line ranges 1-3, 2-5, and 6-10 are directly adjacent to another.
		 */
		public void compactMappedLocations() {
			// Sorting by path and start line puts mergeable ranges next to each other, so one pass
			// is enough.
			List<TextRegionLocation> copy = CollectionUtils.sort(mappedLocations,
					Comparator.comparing(TextRegionLocation::getUniformPath)
							.thenComparingInt(TextRegionLocation::getRawStartLine));
			mappedLocations.clear();

			TextRegionLocation previousLocation = null;
			for (TextRegionLocation location : copy) {
				if (previousLocation == null || !canJoinLocations(previousLocation, location)) {
					previousLocation = location;
				} else {
					previousLocation = extendLocation(previousLocation, location);
					// The last added entry is the previous location, which is replaced by the
					// extended one.
					mappedLocations.remove(mappedLocations.size() - 1);
				}
				mappedLocations.add(previousLocation);
			}
		}

		private static boolean canJoinLocations(TextRegionLocation previousLocation, TextRegionLocation location) {
			return previousLocation.getUniformPath().equals(location.getUniformPath()) &&
					previousLocation.getRawEndLine() + 1 >= location.getRawStartLine();
		}

		private static TextRegionLocation extendLocation(TextRegionLocation previousLocation,
				TextRegionLocation location) {
			// The end line comes from the later location; if it is contained in the earlier one,
			// e.g. 1-10 then 2-3, the merged range shrinks to 1-3.
			return new TextRegionLocation(previousLocation.getUniformPath(), -1, -1, previousLocation.getRawStartLine(),
					location.getRawEndLine());
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(elementId).append(": ").append(coveredLines).append("/").append(coverableLines);
			for (TextRegionLocation location : mappedLocations) {
				builder.append("\n  ").append(location.toLocationString());
			}
			return builder.toString();
		}
	}
}
