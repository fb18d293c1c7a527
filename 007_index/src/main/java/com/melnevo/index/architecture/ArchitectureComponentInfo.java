package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A representation of a component within an architecture {@link ArchitectureInfo}. Contains a reference
 * to the
 * subcomponents.
 */
@IndexValueClass
public class ArchitectureComponentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("name")
	public final String name;

	@JsonProperty("position")
	public final Point position;

	@JsonProperty("dimension")
	public final Dimension dimension;

	@JsonProperty("matchedTypes")
	private final TreeMap<String, String> matchedTypes = new TreeMap<>();

	@JsonProperty("codeMappings")
	private List<String[]> codeMappings = new ArrayList<>();

	@JsonProperty("comment")
	private @Nullable String comment = null;

	@JsonProperty("stereotype")
	public final @Nullable EStereotype stereotype;

	@JsonProperty("subComponents")
	private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

	@JsonProperty("overlapWarnings")
	private final List<String> overlapWarnings;

	@JsonProperty("redundantIncludePatterns")
	private final List<String> redundantIncludePatterns;

	@JsonProperty("numberOfMatches")
	private final List<Integer> numberOfMatches;

	@JsonProperty("typeSearchResults")
	private @Nullable PairList<String, String> typeSearchResults = null;

	@JsonProperty("specItemMapping")
	private @Nullable String specItemMapping;

	@JsonProperty("matchedSpecItemIds")
	private List<MelnevoIssueId> matchedSpecItemIds = Collections.emptyList();

	/** JSON property name for {@link #position}. */
	private static final String POSITION_PROPERTY = "position";

	/** JSON property name for {@link #name}. */
	private static final String NAME_PROPERTY = "name";

	/** JSON property name for {@link #dimension}. */
	private static final String DIMENSION_PROPERTY = "dimension";

	/** JSON property name for {@link #matchedTypes}. */
	private static final String MATCHEDTYPES_PROPERTY = "matchedTypes";
	/** JSON property name for {@link #stereotype}. */
	private static final String STEREOTYPE_PROPERTY = "stereotype";
	/** JSON property name for {@link #overlapWarnings}. */
	private static final String OVERLAPWARNINGS_PROPERTY = "overlapWarnings";

	/** JSON property name for {@link #redundantIncludePatterns}. */
	private static final String REDUNDANT_INCLUDE_PATTERNS_PROPERTY = "redundantIncludePatterns";

	/** JSON property name for {@link #numberOfMatches}. */
	private static final String NUMBER_OF_MATCHES_PROPERTY = "numberOfMatches";

	/** JSON constructor. */
	@JsonCreator
	public ArchitectureComponentInfo(
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(POSITION_PROPERTY) Point position,
			@JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
			@JsonProperty(MATCHEDTYPES_PROPERTY) Map<String, String> matchedTypes,
			@JsonProperty(STEREOTYPE_PROPERTY) @Nullable EStereotype stereotype,
			@JsonProperty(OVERLAPWARNINGS_PROPERTY) List<String> overlapWarnings,
			@JsonProperty(REDUNDANT_INCLUDE_PATTERNS_PROPERTY) List<String> redundantIncludePatterns,
			@JsonProperty(NUMBER_OF_MATCHES_PROPERTY) List<Integer> numberOfMatches) {

		// Name, position, dimension and overlap warnings must be non-null; stereotype, redundant
		// include patterns and match counts may be passed as null and are stored as given.
		CCSMAssert.isNotNull(name);
		CCSMAssert.isNotNull(position);
		CCSMAssert.isNotNull(dimension);
		CCSMAssert.isNotNull(overlapWarnings);
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		// The entries are copied into this component's own sorted map, so later changes to the
		// caller's map do not show here; a null map fails here, since only name, position,
		// dimension and overlap warnings are asserted.
		this.matchedTypes.putAll(matchedTypes);
		this.stereotype = stereotype;
		this.overlapWarnings = overlapWarnings;
		this.redundantIncludePatterns = redundantIncludePatterns;
		this.numberOfMatches = numberOfMatches;
	}

	/** Adds a subcomponent to the component. */
	public void addSubComponent(ArchitectureComponentInfo subComponent) {
		subComponents.add(subComponent);
	}

	/** Sets the code mappings of the component. */
	public void setCodeMappings(List<String[]> mappings) {
		CCSMAssert.isNotNull(mappings);
		// The list is stored as given rather than copied, and the getter returns the same
		// instance.
		codeMappings = mappings;
	}

	/** Retrieves the code mappings of the component. */
	public List<String[]> getCodeMappings() {
		return codeMappings;
	}

	/** Retrieves a list of overlap warnings. */
	public List<String> getOverlapWarnings() {
		return overlapWarnings;
	}

	/** Sets the comment of the component. */
	public void setComment(@Nullable String comment) {
		this.comment = comment;
	}

	/** Returns the comment attached to this component. */
	public @Nullable String getComment() {
		return comment;
	}

	/** Sets the specItemMapping of the component. */
	public void setSpecItemMapping(@Nullable String specItemMapping) {
		this.specItemMapping = specItemMapping;
	}

	/** Sets the matched spec item IDs of the component. */
	public void setMatchedSpecItemIds(List<MelnevoIssueId> matchedSpecItemIds) {
		// The caller's list is wrapped, not copied, so later changes to it remain visible through
		// this field.
		this.matchedSpecItemIds = Collections.unmodifiableList(matchedSpecItemIds);
	}

	/** Retrieves a list of subcomponents. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		return subComponents;
	}

	/**
	 * Retrieves a flat list of all subcomponents, including subcomponents of
	 * subcomponents.
	 */
	public List<ArchitectureComponentInfo> getSubComponentsRecursively() {
		// Direct subcomponents come first, followed by each one's descendants in depth-first
		// order; a component reachable twice is listed twice, and a cycle would recurse without
		// end.
		List<ArchitectureComponentInfo> allComponents = new ArrayList<>(subComponents);

		for (ArchitectureComponentInfo subBlock : subComponents) {
			allComponents.addAll(subBlock.getSubComponentsRecursively());
		}

		return allComponents;
	}

	/** Returns the types matched by the component. */
	public Map<String, String> getMatchedTypes() {
		return matchedTypes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureComponentInfo that = (ArchitectureComponentInfo) o;

		// Arrays compare by identity under List.equals, so each mapping row is compared element by
		// element; a size mismatch keeps the result false, and the loop only reads indexes of this
		// list when the sizes agree.
		boolean areMappingsEqual = codeMappings.size() == that.codeMappings.size();
		for (int i = 0; i < codeMappings.size(); i++) {
			areMappingsEqual = areMappingsEqual && Arrays.equals(codeMappings.get(i), that.codeMappings.get(i));
		}

		// Spec item fields, type search results, redundant include patterns and match counts take
		// no part in equality, so two components differing only in those count as equal.
		return Objects.equals(name, that.name) &&
				Objects.equals(position, that.position) &&
				Objects.equals(dimension, that.dimension) &&
				Objects.equals(matchedTypes, that.matchedTypes) &&
				areMappingsEqual &&
				Objects.equals(comment, that.comment) &&
				stereotype == that.stereotype &&
				Objects.equals(subComponents, that.subComponents) &&
				Objects.equals(overlapWarnings, that.overlapWarnings);
	}

	@Override
	public int hashCode() {
		// Code mappings are hashed as array identities, so two components equal by the
		// element-wise comparison can still hash differently when their arrays are distinct
		// objects.
		return Objects.hash(name, position, dimension, matchedTypes, codeMappings, comment, stereotype, subComponents,
				overlapWarnings);
	}

	/** Adds a type to the intermediate type search results. */
	public void addTypeToSearchResults(String matchedType, String pattern) {
		// The search results are created on first use, so the field stays null for components that
		// never received a match.
		if (typeSearchResults == null) {
			typeSearchResults = new PairList<>();
		}
		typeSearchResults.add(matchedType, pattern);
	}
}
