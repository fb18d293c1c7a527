package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** A guideline (e.g. a coding standard) whose rules checks are mapped to. */
public class Guideline {

	private final String readableName;
	private final Set<ELanguage> supportedLanguages;

	/** Creates the guideline. */
	public Guideline(String readableName, Set<ELanguage> supportedLanguages) {
		this.readableName = readableName;
		EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		languages.addAll(supportedLanguages);
		this.supportedLanguages = Collections.unmodifiableSet(languages);
	}

	/** Returns the name of the guideline. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the languages the guideline applies to. */
	public Set<ELanguage> getSupportedLanguages() {
		return supportedLanguages;
	}

	@Override
	public String toString() {
		return readableName;
	}
}
