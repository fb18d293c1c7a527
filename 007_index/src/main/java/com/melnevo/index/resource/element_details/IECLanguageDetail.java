package com.melnevo.index.resource.element_details;

import java.util.Set;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class IECLanguageDetail extends TokenElementDetailBase {

	/**
	 * Must change whenever the serialized form changes, since instances are stored in the index.
	 */
	private static final long serialVersionUID = 1L;

	private final Set<String> languages;

	/**
	 * @return the languages
	 */
	public Set<String> getLanguages() {
		return languages;
	}

	/**
	 * Creates a detail with the given languages.
	 *
	 * @param languages
	 */
	public IECLanguageDetail(Set<String> languages) {
		super();
		// The set is kept as given, not copied, so later changes by the caller show through the
		// getter.
		this.languages = languages;
	}

}
