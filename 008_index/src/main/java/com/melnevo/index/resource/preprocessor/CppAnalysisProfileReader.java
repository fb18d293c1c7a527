package com.melnevo.index.resource.preprocessor;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.configuration.CompilerDefines;

import java.util.Objects;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reads C++ preprocessor inputs from the embedded analysis profile for one code scope: the raw user-defines text and the
 * platform (target-triple) defines text.
 */
public final class CppAnalysisProfileReader {

	private CppAnalysisProfileReader() {
	}

	/**
	 * Both raw define texts for one code scope, resolved from a single profile read.
	 */
	public record ProfilePrependTexts(String userDefinesText, String platformDefinesText) {
		/**
		 * Both texts are never null; absent profiles or options are turned into empty strings
		 * before construction.
		 */
		public ProfilePrependTexts {
			Objects.requireNonNull(userDefinesText);
			Objects.requireNonNull(platformDefinesText);
		}
	}

	/** Reads both raw define texts for the code scope in a single embedded-profile read. */
	public static ProfilePrependTexts loadProfilePrependTexts(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		// The profile is read once and shared by both texts so they come from the same
		// configuration.
		AnalysisProfile profile = embeddedProfile(metaIndex, codeScopeName);
		String userDefinesText = loadUserDefinesText(profile);
		String platformDefinesText = loadPlatformDefinesText(profile);
		return new ProfilePrependTexts(userDefinesText, platformDefinesText);
	}

	/**
	 * Returns the raw target-triple text of the embedded profile of the code scope, or an empty string if there is no
	 * such profile or option value.
	 */
	public static String loadTargetTriple(MetaIndex metaIndex, CodeScopeName codeScopeName) throws StorageException {
		return loadTargetTriple(embeddedProfile(metaIndex, codeScopeName));
	}

	private static String loadUserDefinesText(AnalysisProfile profile) {
		if (profile == null) {
			return "";
		}
		// A missing option yields an empty string instead of null.
		return Objects.requireNonNullElse(profile.getOptionValue("Predefined Preprocessor Macros"), "");
	}

	/**
	 * Gets the target triple from the profile, reading the "Target Triple" option.
	 */
	private static String loadTargetTriple(AnalysisProfile profile) {
		if (profile == null) {
			return "";
		}
		return Objects.requireNonNullElse(profile.getOptionValue("Target Triple"), "");
	}

	/**
	 * The predefined defines of the profile's target triple, rendered as text (see
	 * {@link CompilerDefines#formatDefines}).
	 */
	private static String loadPlatformDefinesText(AnalysisProfile profile) {
		// An empty target triple is still passed on; the resulting text depends on how
		// CompilerDefines handles an empty triple.
		return CompilerDefines.formatDefines(CompilerDefines.getDefinesByTargetTripleString(loadTargetTriple(profile)));
	}

	private static AnalysisProfile embeddedProfile(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		// With no project configuration the profile is null, and callers fall back to empty texts.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return null;
		}
		return configuration.getEmbeddedProfile(codeScopeName);
	}
}
