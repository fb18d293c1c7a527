package org.solmerio.engine.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * A finding that is not (yet) bound to an analysis: a group and category name, a message and a
 * location, plus an optional assessment, sibling locations (the other places of e.g. a clone),
 * secondary locations, free-form properties, a statement path and a guideline mapping.
 * Report parsers create these; the index stores them as index findings.
 */
public class DetachedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #groupName}. */
	protected static final String GROUP_NAME_PROPERTY = "groupName";

	/** The name of the JSON property holding {@link #categoryName}. */
	protected static final String CATEGORY_NAME_PROPERTY = "categoryName";

	/** The name of the JSON property holding {@link #message}. */
	protected static final String MESSAGE_PROPERTY = "message";

	/** The name of the JSON property holding {@link #location}. */
	protected static final String LOCATION_PROPERTY = "location";

	/** The name of the group this finding belongs to. */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private String groupName;

	/** The name of the category this finding belongs to. */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	private String categoryName;

	/** The message of this finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private String message;

	/** The location of this finding. */
	@JsonProperty(LOCATION_PROPERTY)
	private ElementLocation location;

	/** The assessment of this finding; null if the finding type's default applies. */
	@JsonProperty("assessment")
	private @Nullable ETrafficLightColor assessment;

	/** The locations of the sibling findings (e.g. the other instances of a clone). */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** Further locations that belong to this finding besides its main location. */
	@JsonProperty("secondaryLocations")
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();

	/** Additional properties of this finding by name. */
	@JsonProperty("properties")
	private final Map<String, Object> properties = new HashMap<>();

	/** The execution path leading to this finding; empty if it has none (null only if set so). */
	@JsonProperty("statementPath")
	private @Nullable List<StatementPathElement> statementPath = new ArrayList<>();

	/** The rules of coding guidelines this finding maps to, by guideline name; null if unknown. */
	@JsonProperty("guidelineMapping")
	private @Nullable SetMap<String, String> guidelineMapping;

	/** Constructor for a finding without assessment. */
	@JsonCreator
	public DetachedFinding(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation location) {
		this(groupName, categoryName, message, location, null);
	}

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			@Nullable ETrafficLightColor assessment) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Constructor for a finding that starts with the given properties. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			@Nullable ETrafficLightColor assessment, Map<String, ?> properties) {
		this(groupName, categoryName, message, location, assessment);
		this.properties.putAll(properties);
	}

	/**
	 * Copy constructor. Collections are copied, so changing the copy's locations or properties
	 * leaves the original unchanged; the elements themselves are shared.
	 */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment, other.properties);
		siblingLocations.addAll(other.siblingLocations);
		secondaryLocations.addAll(other.secondaryLocations);
		if (other.statementPath != null) {
			statementPath = new ArrayList<>(other.statementPath);
		}
		if (other.guidelineMapping != null) {
			guidelineMapping = new SetMap<>();
			guidelineMapping.addAll(other.guidelineMapping);
		}
	}

	/** Returns the name of the group this finding belongs to. */
	public String getGroupName() {
		return groupName;
	}

	/** Sets the name of the group this finding belongs to. */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** Returns the name of the category this finding belongs to. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Sets the name of the category this finding belongs to. */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Returns the message of this finding. */
	public String getMessage() {
		return message;
	}

	/** Sets the message of this finding. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the location of this finding. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location of this finding (e.g. after adjusting it to changed content). */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the readable form of the location, see {@link ElementLocation#toLocationString()}. */
	@JsonIgnore
	public String getLocationString() {
		return location.toLocationString();
	}

	/** Returns the uniform path of the location. */
	@JsonIgnore
	public String getLocationPathString() {
		return location.getUniformPath();
	}

	/** Returns the assessment of this finding, or null if none is set. */
	public @Nullable ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment of this finding. */
	public void setAssessment(@Nullable ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the (modifiable) list of sibling locations. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Adds a sibling location. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Adds sibling locations. */
	public void addSiblingLocations(Collection<? extends ElementLocation> locations) {
		siblingLocations.addAll(locations);
	}

	/** Removes all sibling locations that match the given predicate. */
	public void removeMatchingSiblingLocations(Predicate<ElementLocation> predicate) {
		siblingLocations.removeIf(predicate);
	}

	/** Returns the (modifiable) list of secondary locations. */
	public List<ElementLocation> getSecondaryLocations() {
		return secondaryLocations;
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Adds secondary locations. */
	public void addSecondaryLocations(Collection<? extends ElementLocation> locations) {
		secondaryLocations.addAll(locations);
	}

	/** Returns the (modifiable) properties of this finding by name. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Returns the value of the property with the given name, or null if it is not set. */
	public @Nullable Object getProperty(String name) {
		return properties.get(name);
	}

	/** Sets the property with the given name, replacing a previous value. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Replaces all properties of this finding by the given ones. */
	public void setProperties(Map<String, ?> newProperties) {
		// Copied first, as the given map may be this finding's own properties.
		Map<String, Object> copy = new HashMap<>(newProperties);
		properties.clear();
		properties.putAll(copy);
	}

	/** Sets all the given properties, replacing previous values of the same names. */
	public void addProperties(Map<String, ?> newProperties) {
		properties.putAll(newProperties);
	}

	/** Returns the statement path of this finding (empty if it has none). The list is the stored one. */
	public @Nullable List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Sets the statement path of this finding; the list is stored as given. */
	public void setStatementPath(@Nullable List<StatementPathElement> statementPath) {
		this.statementPath = statementPath;
	}

	/** Returns the rules of coding guidelines this finding maps to, by guideline name, or null if unknown. */
	public @Nullable SetMap<String, String> getGuidelineMapping() {
		return guidelineMapping;
	}

	/** Sets the rules of coding guidelines this finding maps to, by guideline name. */
	public void setGuidelineMapping(@Nullable SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
	}

	/** Returns category, group, location and message, e.g. <code>Redundancy/Clone @ a.java:3-5: Clone found</code>. */
	@Override
	public String toString() {
		return categoryName + "/" + groupName + " @ " + getLocationString() + ": " + message;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		DetachedFinding finding = (DetachedFinding) other;
		return Objects.equals(groupName, finding.groupName) && Objects.equals(categoryName, finding.categoryName)
				&& Objects.equals(message, finding.message) && Objects.equals(location, finding.location)
				&& assessment == finding.assessment && siblingLocations.equals(finding.siblingLocations)
				&& secondaryLocations.equals(finding.secondaryLocations) && properties.equals(finding.properties)
				&& Objects.equals(statementPath, finding.statementPath)
				&& Objects.equals(guidelineMapping, finding.guidelineMapping);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(groupName, categoryName, message, location, assessment);
	}
}
