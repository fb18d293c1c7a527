/*
 * Binds one problem record from JSON with Jackson. Each required property maps onto a private
 * field, and any property with no matching field goes through setAdditionalField into a string
 * map. Jackson creates the object with the private no-argument constructor and fills the fields
 * directly, while the public constructor sets the same fields for tests. The getters hand out the
 * stored field references directly, so the lists and dates they return are the object's own.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class RadarProblem {

	/**
	 * Filled only by setAdditionalField, so every value in it is a string.
	 */
	@SuppressWarnings("unused") // Used for serialization
	private final Map<String, String> additionalFields = new HashMap<>();

	@JsonProperty(value = "id", required = true)
	private long id;

	@JsonProperty(value = "title", required = true)
	private String title;

	@JsonProperty(value = "description", required = true)
	private List<RadarProblemDescription> descriptionHistory;

	@JsonProperty(value = "originator", required = true)
	private RadarUser originator;

	@JsonProperty(value = "createdAt", required = true)
	private Date creationDate;

	@JsonProperty(value = "lastModifiedAt", required = true)
	private Date lastModificationDate;

	@JsonProperty(value = "component", required = true)
	private RadarComponent component;

	@JsonProperty(value = "history", required = true)
	private List<RadarProblemHistory> editHistory;

	@JsonProperty(value = "keywords", required = true)
	private List<RadarProblemKeyword> keywords;

	@JsonProperty(value = "relatedProblems", required = true)
	private List<RadarRelatedProblem> relatedProblems;

	@SuppressWarnings("unused") // Needed by Jackson for deserialization
	private RadarProblem() {
		// empty constructor
	}

	/**
	 * The additionalFields map starts empty here, because the constructor takes no parameter for
	 * it.
	 */
	@VisibleForTesting
	public RadarProblem(
			long id,
			String title,
			List<RadarProblemDescription> descriptionHistory,
			RadarUser originator,
			Date creationDate,
			Date lastModificationDate,
			RadarComponent component,
			List<RadarProblemHistory> editHistory,
			List<RadarProblemKeyword> keywords,
			List<RadarRelatedProblem> relatedProblems
	) {
		this();
		this.id = id;
		this.title = title;
		this.descriptionHistory = descriptionHistory;
		this.originator = originator;
		this.creationDate = creationDate;
		this.lastModificationDate = lastModificationDate;
		this.component = component;
		this.editHistory = editHistory;
		this.keywords = keywords;
		this.relatedProblems = relatedProblems;
	}

	@Override
	public String toString() {
		// Only id and title appear, so two problems with the same id and title print the same.
		return "Problem{id=" + id + ", title='" + title + "'}";
	}

	public String getIdString() {
		return String.valueOf(id);
	}

	public String getKeywordsAsString() {
		// Takes each keyword's name, sorts the names lexicographically and joins them with commas.
		// For example, names "ui" and "crash" give "crash,ui", and an empty keyword list gives "".
		return keywords.stream().map(k -> k.keyword().name()).sorted().collect(Collectors.joining(","));
	}

	@JsonAnySetter
	@SuppressWarnings("unused")
	public void setAdditionalField(String key, @Nullable Object value) {
		// A non-null value is stored via toString, so the number 3 becomes "3", and null becomes
		// "". A repeated key overwrites the earlier value.
		additionalFields.put(key, Optional.ofNullable(value).map(Object::toString).orElse(""));
	}

	public String getTitle() {
		return title;
	}

	public List<RadarProblemDescription> getDescriptionHistory() {
		return descriptionHistory;
	}

	public RadarUser getOriginator() {
		return originator;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public RadarComponent getComponent() {
		return component;
	}

	public List<RadarProblemHistory> getEditHistory() {
		return editHistory;
	}

	public Map<String, String> getAdditionalFields() {
		return additionalFields;
	}

	public List<RadarRelatedProblem> getRelatedProblems() {
		return relatedProblems;
	}
}
