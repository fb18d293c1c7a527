package com.melnevo.service.project.project_creation_wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * All the information we manage for each relevant language in a GitHub or
 * GitLab repository.
 *
 * @param language        of the repository.
 * @param usagePercentage of the repository.
 * @param isSupported     indicates whether a language is supported by
 *                        Melnevo or not.
 */
public record ProjectLanguage(@JsonProperty String language, @JsonProperty double usagePercentage,
							  @JsonProperty boolean isSupported) {

	/**
	 * Returns the first supported language that matches, in the order of the supported list.
	 * Matched names are replaced by the enum name, so different inputs can map to the same
	 * language and are merged later.
	 */
	private static ProjectLanguage createInstance(String languageName, double usage) {
		List<ELanguage> supportedLanguages = AnalysisProfileUtils.getSupportedLanguages();

		for (ELanguage supportedLanguage : supportedLanguages) {
			if (isSupported(languageName, supportedLanguage)) {
				return new ProjectLanguage(supportedLanguage.name(), usage, true);
			}
		}

		return new ProjectLanguage(languageName, usage, false);
	}

	/**
	 * Returns true if the given language name is supported by Melnevo.
	 * <p>
	 * Return all languages that match either the {@link ELanguage#name()} or
	 * either part of the
	 * {@link ELanguage#getReadableName()} split by '/' or any of the supported
	 * file extensions.
	 *
	 * @param languageName      name to check against
	 * @param supportedLanguage language to check against
	 */
	private static boolean isSupported(String languageName, ELanguage supportedLanguage) {
		// All three checks ignore case, and the file extension check compares the whole extension,
		// so a language name such as "java" also matches through its extension.
		return
				supportedLanguage.name().equalsIgnoreCase(languageName)
						|| Arrays.stream(supportedLanguage.getReadableName().split("/"))
						.anyMatch(readableName -> readableName.equalsIgnoreCase(languageName))
						|| Arrays.stream(supportedLanguage.getFileExtensions())
						.anyMatch(languageName::equalsIgnoreCase);
	}

	public static List<ProjectLanguage> fromGitLab(Map<String, Double> languagesMapFromGitLab)
			throws StorageException {
		// Entries that map to the same language have their percentages summed. The supported flag
		// is taken from the first entry, and both entries already agree on it because the name was
		// resolved the same way.
		return languagesMapFromGitLab.entrySet().stream()
				.map(
						entry -> createInstance(entry.getKey(), entry.getValue())
				)
				.collect(Collectors.toMap(ProjectLanguage::language, projectLanguage -> projectLanguage,
						(v1, v2) -> new ProjectLanguage(v1.language, v1.usagePercentage + v2.usagePercentage,
								v1.isSupported)))
				.values().stream().toList();
	}

	public static List<ProjectLanguage> fromGitHub(Map<String, Long> languages) {
		// If the map is empty or every count is zero, the total is zero and each share becomes
		// NaN. Otherwise each share is count / total * 100, e.g. 300 of 1200 bytes gives 25.0.
		long total = languages.values().stream().mapToLong(Long::longValue).sum();
		return languages.entrySet().stream()
				.map(
						entry -> createInstance(entry.getKey(), entry.getValue() / (double) total * 100)
				)
				.collect(Collectors.toMap(ProjectLanguage::language, projectLanguage -> projectLanguage,
						(v1, v2) -> new ProjectLanguage(v1.language, v1.usagePercentage + v2.usagePercentage,
								v1.isSupported)))
				.values()
				.stream()
				.toList();

	}
}
