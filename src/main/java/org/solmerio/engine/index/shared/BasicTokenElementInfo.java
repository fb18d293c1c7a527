package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The content of a "token element" (a file about to be analyzed): its uniform path, language, raw
 * text, the deletions of the language filter (the parts of the text analyses skip) and further
 * details (e.g. its code scope).
 */
@IndexValueClass
public class BasicTokenElementInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	protected final String uniformPath;

	/** The language of the element. */
	@JsonProperty("language")
	protected final ELanguage language;

	/** Whether the user set the element's language explicitly (rather than it being derived). */
	@JsonProperty("isFileLanguageSetByUser")
	protected final boolean isFileLanguageSetByUser;

	/** The raw (unfiltered) text of the element. */
	@JsonProperty("text")
	protected final String text;

	/** The deletions of the filter applied to {@link #text}. */
	@JsonProperty("filterDeletions")
	protected final List<Deletion> filterDeletions;

	/** Further details of the element. */
	@JsonProperty("details")
	private final List<TokenElementDetailBase> details;

	/** Constructor. The deletions and details are copied. */
	@JsonCreator
	public BasicTokenElementInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("language") ELanguage language,
			@JsonProperty("isFileLanguageSetByUser") boolean isFileLanguageSetByUser, @JsonProperty("text") String text,
			@JsonProperty("filterDeletions") Collection<Deletion> filterDeletions,
			@JsonProperty("details") Collection<? extends TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
		this.text = text;
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Constructor taking the uniform path as {@link UniformPath}. */
	public BasicTokenElementInfo(UniformPath uniformPath, ELanguage language, boolean isFileLanguageSetByUser,
			String text, Collection<Deletion> filterDeletions, Collection<? extends TokenElementDetailBase> details) {
		this(uniformPath.toString(), language, isFileLanguageSetByUser, text, filterDeletions, details);
	}

	/** Copy constructor (for subclasses); shares the deletions, copies the details. */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		this(other.uniformPath, other.language, other.isFileLanguageSetByUser, other.text, other.filterDeletions,
				other.details);
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language of the element. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns whether the user set the element's language explicitly. */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}

	/** Returns the raw (unfiltered) text of the element. */
	public String getText() {
		return text;
	}

	/** Returns the deletions of the filter applied to the text. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the text with the filter deletions removed. */
	@JsonIgnore
	public String getFilteredText() {
		return new StringOffsetTransformer(filterDeletions).filterString(text);
	}

	/** Returns the details of the element. */
	public UnmodifiableList<TokenElementDetailBase> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/** Adds a detail to the element. */
	public void addDetail(TokenElementDetailBase detail) {
		details.add(detail);
	}

	/** Returns the first detail of the given type, if any. */
	public <T extends TokenElementDetailBase> Optional<T> getFirstDetailOfType(Class<T> type) {
		return getFirstDetailOfType(type, details);
	}

	/** Returns the first of the given details that has the given type, if any. */
	public static <T extends TokenElementDetailBase> Optional<T> getFirstDetailOfType(Class<T> type,
			Collection<? extends TokenElementDetailBase> details) {
		return details.stream().filter(type::isInstance).map(type::cast).findFirst();
	}
}
