/*
 * Collects a JSON object whose keys are language names and whose values are usage percentages into
 * a map, one entry per key.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A GitLab project languages object.
 */
public class GitlabProjectLanguages {
	private final Map<String, Double> languages = new HashMap<>();

	/**
	 * Jackson calls this for each JSON key, because the class declares no named properties; a
	 * repeated key keeps its last value.
	 */
	@JsonAnySetter
	public void addLanguage(String language, Double usagePercentage) {
		languages.put(language, usagePercentage);
	}

	public Map<String, Double> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}
}
