/*
 * Serves three read-only REST endpoints that list programming languages as `Language` entries,
 * each pairing the language constant with its readable name. The project endpoint gathers the
 * languages configured in the project's embedded analysis profiles. The profile endpoint does the
 * same for one profile looked up by name in the global profile index. Both go through
 * `getLanguagesFromAnalysisProfiles`. The unparameterised endpoint lists every supported language
 * regardless of configuration, and all three return their result sorted by readable name.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/config-languages")
public class ConfigurationLanguagesService extends ApiBase {

	/** Returns the languages available for analysis. */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get configuration languages", description = "Returns the languages "
			+ "available for analysis for a specific project, sorted by their readable name.", tags = {"Project",
			"Analysis profiles"})
	public List<Language> getConfigLanguagesForProject(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// The profiles come from the project's own storage system, not from the global profile
		// index used by the profile endpoint.
		List<AnalysisProfile> analysisProfiles = AnalysisProfileUtils.getEmbeddedAnalysisProfiles(
				getProjectStorageSystem(projectId));
		return getLanguagesFromAnalysisProfiles(analysisProfiles);
	}

	/** Returns the languages configured in an analysis profile. */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get configuration languages", description = "Returns the languages in "
			+ "the given analysis profile, sorted by their readable name.", tags = "Analysis profiles")
	public List<Language> getConfigLanguagesForAnalysisProfile(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);

		// Wrapping the single profile in a list lets the same helper as the project endpoint build
		// the response.
		return getLanguagesFromAnalysisProfiles(List.of(analysisProfile));
	}

	private static List<Language> getLanguagesFromAnalysisProfiles(List<AnalysisProfile> analysisProfiles) {
		// Collecting into a set means a language configured in several profiles still yields only
		// one `Language` entry.
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getConfiguredLanguages(analysisProfiles);
		// Sorting relies on `Language.compareTo`, so entries with readable names "Java" and "C++"
		// come out as "C++" then "Java".
		return configuredLanguages.stream().map(Language::new).sorted().collect(
				Collectors.toList());

	}

	/** Returns all languages supported by Melnevo. */
	@GET
	@RequiresNoPermission(description = "This is available to every authenticated user.")
	@Operation(summary = "Get configuration languages", description = "Returns the languages "
			+ "available for analysis, sorted by their readable name.", tags = "Analysis profiles")
	public List<Language> getConfigLanguages() {
		List<Language> languages = new ArrayList<Language>();
		// No project or profile filter is applied here, so the list covers every language the
		// analysis utilities report as supported.
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			languages.add(new Language(language));
		}
		// Sorts in place with the same name ordering as the stream path, so all three endpoints
		// return the same order for the same languages.
		Collections.sort(languages);
		return languages;
	}

	/** Represents a programming language available for analysis in Melnevo. */
	public static class Language implements Comparable<Language> {

		/** The programming language. */
		@JsonProperty("language")
		private final ELanguage language;

		/** The readable name of the language. */
		@JsonProperty("name")
		private final String name;

		/** Constructor. */
		public Language(ELanguage language) {
			this.language = language;
			// The readable name is read once here, so comparisons and the serialised "name" field
			// use this stored value.
			this.name = language.getReadableName();
		}

		@Override
		public int compareTo(Language other) {
			// `String.compareTo` compares UTF-16 code units and is case-sensitive, so "Zeta" sorts
			// before "alpha". Two languages with identical readable names compare as equal.
			return name.compareTo(other.name);
		}

		/** Returns the programming language. */
		public ELanguage getLanguage() {
			return language;
		}

		/** Returns the readable language name. */
		public String getName() {
			return name;
		}
	}
}
