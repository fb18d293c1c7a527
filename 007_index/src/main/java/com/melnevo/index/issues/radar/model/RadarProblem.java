/*
 * Holds one Radar problem as Jackson deserializes it. Declared fields map onto named JSON
 * properties, and any property not declared here is stored as text in a map through the
 * any-setter. Nested records carry the description history, edit history, keywords, component and
 * related problems, and each related problem holds another full problem object. Getters hand out
 * the stored lists and map themselves, so changes made through them affect this object.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.VisibleForTesting;

public final class RadarProblem {

	@JsonProperty("id")
	private long id;

	@JsonProperty("title")
	private String title;

	/**
	 * The description contains a history of all descriptions that this problem contains.
	 * <p>
	 * All {@link RadarProblemDescription}s have an associated date. Each description is only valid until the next issue
	 * description is announced. Note that this date is not the same as the date when this problem itself was last
	 * modified.
	 */
	@JsonProperty("description")
	private List<RadarProblemDescription> descriptionHistory;

	@JsonProperty("originator")
	private RadarUser originator;

	@JsonProperty("createdAt")
	private Date creationDate;

	@JsonProperty("lastModifiedAt")
	private Date lastModificationDate;

	@JsonProperty("component")
	private RadarComponent component;

	@JsonProperty("history")
	private List<RadarProblemHistory> editHistory;

	@JsonProperty("keywords")
	private List<RadarProblemKeyword> keywords;

	@JsonProperty("relatedProblems")
	private List<RadarRelatedProblem> relatedProblems;

	/**
	 * Filled only by setAdditionalField. Because it is initialized here, it is empty rather than
	 * null for objects built through the test constructor, which never adds entries.
	 */
	private final Map<String, String> additionalFields = new HashMap<>();

	/**
	 * Jackson needs a no-argument constructor to build the object before setting fields. Being
	 * private, it can be called only from within this class.
	 */
	private RadarProblem() {
		// Default constructor used by Jackson
	}

	@VisibleForTesting
	public RadarProblem(long id, String title, List<RadarProblemDescription> descriptionHistory, RadarUser originator,
						Date creationDate, Date lastModificationDate, RadarComponent component,
						List<RadarProblemHistory> editHistory, List<RadarProblemKeyword> keywords,
						List<RadarRelatedProblem> relatedProblems) {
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
		// Shows only the id and title, so log lines stay short even for problems with long
		// histories.
		return "Problem{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}

	/**
	 * Renders the numeric id as decimal text; for example, id 4711 gives "4711".
	 */
	public String getIdString() {
		return String.valueOf(id);
	}

	@JsonAnySetter
	public void setAdditionalField(String key, Object value) {
		// Stores each undeclared property by its toString form, so nested JSON objects or arrays
		// are kept as their Java string rendering, not as JSON text. A repeated key overwrites the
		// earlier value.
		additionalFields.put(key, value.toString());
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @see #descriptionHistory
	 */
	public List<RadarProblemDescription> getDescriptionHistory() {
		return descriptionHistory;
	}

	public RadarUser getOriginator() {
		return originator;
	}

	public Date getCretaionDate() {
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

	public List<RadarProblemKeyword> getKeywords() {
		return keywords;
	}

	public Map<String, String> getAdditionalFields() {
		return additionalFields;
	}

	public List<RadarRelatedProblem> getRelatedProblems() {
		return relatedProblems;
	}
}
