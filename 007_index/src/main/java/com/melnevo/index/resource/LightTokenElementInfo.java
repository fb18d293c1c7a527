package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Reduced {@link TokenElementInfo}.
 * Only the text, the uniform path, the language and the filter deletions are included.
 */
public class LightTokenElementInfo implements Serializable {

	/**
	 * Stored in serialized form, so changing the fields needs a new serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/** The plain text. */
	private String text;

	/** The uniform path that references the element. */
	private String uniformPath;

	/** The filter deletions which lead from the original text to the filtered text. */
	private final List<Deletion> filterDeletions;

	/**
	 * The language of this element. This is set from the language in which
	 * elements are stored, so it has to be specific, e.g. C#.
	 */
	private ELanguage language;

	public LightTokenElementInfo(TokenElementInfo tokenElementInfo) {
		this.text = tokenElementInfo.getText();
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.language = tokenElementInfo.getLanguage();
		// The list is taken over as given, not copied. Callers only get an unmodifiable view of
		// it.
		this.filterDeletions = tokenElementInfo.getFilterDeletions();
	}

	public String getText() {
		return text;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	public ELanguage getLanguage() {
		return language;
	}
}
