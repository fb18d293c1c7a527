package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EStereotype;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** JSON representation of a component (box) in the architecture editor. */
public class ArchitectureEditorComponentInfo {

	private static final String NAME_PROPERTY = "name";
	private static final String COMMENT_PROPERTY = "comment";
	private static final String STEREOTYPE_PROPERTY = "stereotype";
	private static final String POSITION_PROPERTY = "position";
	private static final String DIMENSION_PROPERTY = "dimension";
	private static final String SUBCOMPONENTS_PROPERTY = "subComponents";
	private static final String SPEC_ITEM_MAPPING_PROPERTY = "specItemMapping";

	/** The name of the component. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** A comment describing the component. */
	@JsonProperty(COMMENT_PROPERTY)
	private final String comment;

	/** The stereotype of the component. */
	@JsonProperty(STEREOTYPE_PROPERTY)
	private final EStereotype stereotype;

	/** A list of all code mappings of the component. */
	@JsonProperty("codeMappings")
	private final List<String[]> codeMappings = new ArrayList<>();

	/** The positional coordinate referencing the location of the component. */
	@JsonProperty(POSITION_PROPERTY)
	private final Point position;

	/** The dimension of the component showing its size/area. */
	@JsonProperty(DIMENSION_PROPERTY)
	private final Dimension dimension;

	/** A list of all subcomponents aggregated by this component. */
	@JsonProperty(SUBCOMPONENTS_PROPERTY)
	private final List<ArchitectureEditorComponentInfo> subComponents;

	/**
	 * The identifier of an issue (work item or requirement) from any supported issue store
	 * (e.g., Jira, Azure DevOps)
	 */
	@JsonProperty(SPEC_ITEM_MAPPING_PROPERTY)
	private final @Nullable String specItemMapping;

	/** JSON constructor. */
	@JsonCreator
	public ArchitectureEditorComponentInfo(
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(COMMENT_PROPERTY) String comment,
			@JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype,
			@JsonProperty(POSITION_PROPERTY) Point position,
			@JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
			@JsonProperty(SUBCOMPONENTS_PROPERTY) List<ArchitectureEditorComponentInfo> subComponents,
			@JsonProperty(SPEC_ITEM_MAPPING_PROPERTY) @Nullable String specItemMapping) {
		this.name = name;
		this.comment = comment;
		this.stereotype = stereotype;
		this.position = position;
		this.dimension = dimension;
		// Stored as given without a null check; createComponent iterates it, so a missing
		// subComponents property fails there.
		this.subComponents = subComponents;
		this.specItemMapping = specItemMapping;
	}

	/** Returns the position of the component. */
	public Point getPosition() {
		return position;
	}

	/** Returns the name of the component. */
	public String getName() {
		return name;
	}

	/** Returns the comment which describes the component. */
	public String getComment() {
		return comment;
	}

	/** Returns the assigned stereotype to the component. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the code mappings of the component. */
	public List<String[]> getCodeMappings() {
		return codeMappings;
	}

	/** Returns the dimension of the component. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns all subcomponents of the component. */
	public List<ArchitectureEditorComponentInfo> getSubComponents() {
		return subComponents;
	}

	/** Returns the mapping of a specItem (e.g. JIRA ticket) to the component. */
	public @Nullable String getSpecItemMapping() {
		return specItemMapping;
	}
}
