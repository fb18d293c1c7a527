/*
 * Holds, for one project, a map from file path to content hash and exposes each entry as a string
 * comparison value keyed by its path, so that two instances' snapshots can be compared file by
 * file. The map is set once through the JSON creator constructor and is then read only by
 * getValues.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains a map of file path to content hash for all files in the project.
 */
@IndexValueClass
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	/**
	 * Shared by the field annotation and the creator parameter, so writing and reading the JSON
	 * use the same key.
	 */
	private static final String CONTENT_HASH_BY_FILE_PATH_PROPERTY = "contentHashByFilePath";

	@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY)
	private final Map<String, String> contentHashByFilePath;

	@JsonCreator
	public FilePathsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY) Map<String, String> contentHashByFilePath) {
		super(contributor, project);
		this.contentHashByFilePath = contentHashByFilePath;
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		// Builds a new map on each call. The keys come from a map, so Collectors.toMap meets no
		// duplicate key. For example, "src/A.java" -> "3f9c..." becomes key "src/A.java" with a
		// value that carries both strings.
		return contentHashByFilePath.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> new StringInstanceComparisonValue(entry.getKey(), entry.getValue())));
	}
}
