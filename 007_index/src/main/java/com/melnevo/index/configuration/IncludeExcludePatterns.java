package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Include exclude file patterns that are either taken from a profile or by including patterns from the analysis
 * configuration
 */
public class IncludeExcludePatterns {

	/**
	 * Solmerio file patterns, see {@link org.solmerio.lib.commons.collections.FilteredSet}.
	 */
	@JsonProperty("includedFilePatterns")
	private final List<String> includedFilePatterns = new ArrayList<>();

	/**
	 * Solmerio file patterns, see {@link org.solmerio.lib.commons.collections.FilteredSet}.
	 */
	@JsonProperty("excludedFilePatterns")
	private final List<String> excludedFilePatterns = new ArrayList<>();

	/**
	 * Folder pattern; all files in a folder are not scanned if the folder matches the pattern.
	 */
	@JsonProperty("excludedContentPatterns")
	private final List<String> excludedContentPatterns = new ArrayList<>();

	/**
	 * Text replacement using <code>pattern -> replacement</code> for all files found in a folder.
	 */
	@JsonProperty("textFilterPatterns")
	private final List<String> textFilterPatterns = new ArrayList<>();

	/**
	 * Report mappings of the form <code>pattern -> enum</code> , where enum can be of type
	 * {@link com.melnevo.index.report.EReportFormat}
	 */
	@JsonProperty("reportMappings")
	private final List<String> reportMappings = new ArrayList<>();

	/**
	 * Pattern for segmentation of file names at commit time.
	 */
	@JsonProperty("partitionPattern")
	private String partitionPattern;

	/**
	 * Solmerio file patterns, see {@link org.solmerio.lib.commons.collections.FilteredSet}.
	 */
	@JsonProperty("testCodeIncludedFilePatterns")
	public final List<String> testCodeIncludedFilePatterns = new ArrayList<>();

	/**
	 * Solmerio file patterns, see {@link org.solmerio.lib.commons.collections.FilteredSet}.
	 */
	@JsonProperty("testCodeExcludedFilePatterns")
	public final List<String> testCodeExcludedFilePatterns = new ArrayList<>();

	/** Appends include file patterns. */
	public IncludeExcludePatterns appendIncludedFilePatterns(String... includes) {
		// Appends in order and keeps duplicates; the list is never deduplicated.
		Collections.addAll(includedFilePatterns, includes);
		return this;
	}

	/** Appends exclude file patterns. */
	public IncludeExcludePatterns appendExcludedFilePatterns(String... excludes) {
		Collections.addAll(excludedFilePatterns, excludes);
		return this;
	}

	/** Appends exclude content file patterns. */
	public IncludeExcludePatterns appendExcludedContentPatterns(String... excludes) {
		Collections.addAll(excludedContentPatterns, excludes);
		return this;
	}

	/** Appends text file patterns (using the solmerio text filter processor). */
	public IncludeExcludePatterns appendTextFilterPatterns(String... filters) {
		Collections.addAll(textFilterPatterns, filters);
		return this;
	}

	/**
	 * Add patterns that matches certain report formats.
	 */
	public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat reportFormat) {
		// Stored as the text "pattern -> FORMAT" using the enum constant name, e.g. "*.xml ->
		// JUNIT" for pattern "*.xml" and constant JUNIT.
		reportMappings.add(pattern + " -> " + reportFormat.name());
		return this;
	}

	/**
	 * Set pattern for segmentation of file names at commit time.
	 */
	public IncludeExcludePatterns withPartitionPattern(String pattern) {
		partitionPattern = pattern;
		return this;
	}


	/**
	 * Appends patterns to signal which files are identified as test code.
	 */
	public IncludeExcludePatterns appendTestIncludePatterns(String... testIncludes) {
		Collections.addAll(testCodeIncludedFilePatterns, testIncludes);
		return this;
	}

	/**
	 * Appends exclude patterns to signal which files are identified as non-test code
	 */
	public IncludeExcludePatterns appendTestExcludePatterns(String... testIncludes) {
		Collections.addAll(testCodeExcludedFilePatterns, testIncludes);
		return this;
	}

	/**
	 * Returns a snapshot copy, so later appends are not reflected in the returned list and callers
	 * cannot modify the internal list.
	 */
	public ImmutableList<String> getIncludedFilePatterns() {
		return ImmutableList.copyOf(includedFilePatterns);
	}

	public ImmutableList<String> getExcludedFilePatterns() {
		return ImmutableList.copyOf(excludedFilePatterns);
	}

	/**
	 * Declared as List but still returns an immutable copy; mutating it throws.
	 */
	public List<String> getExcludedContentPatterns() {
		return ImmutableList.copyOf(excludedContentPatterns);
	}

	/**
	 * Merges the given IncludeExcludePatterns into these by appending all its patterns. An already set partition
	 * pattern is kept.
	 */
	public void merge(IncludeExcludePatterns patterns) {
		// A null argument leaves this instance unchanged.
		if (patterns == null) {
			return;
		}
		// List patterns are concatenated, this instance's first, with duplicates kept; e.g. ["a"]
		// merged with ["a","b"] yields ["a","a","b"].
		includedFilePatterns.addAll(patterns.includedFilePatterns);
		excludedFilePatterns.addAll(patterns.excludedFilePatterns);
		excludedContentPatterns.addAll(patterns.excludedContentPatterns);
		textFilterPatterns.addAll(patterns.textFilterPatterns);
		reportMappings.addAll(patterns.reportMappings);
		// The first non-null partition pattern wins: a set value here is never overwritten, only a
		// missing one is taken from the argument.
		if (partitionPattern == null) {
			partitionPattern = patterns.partitionPattern;
		}
		testCodeIncludedFilePatterns.addAll(patterns.testCodeIncludedFilePatterns);
		testCodeExcludedFilePatterns.addAll(patterns.testCodeExcludedFilePatterns);
	}
}
