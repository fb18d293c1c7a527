package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A node of the {@link SpecItemGraph}: one spec item, with its internal id, the label shown for it
 * (type abbreviation and external id) and the key of the type group that it belongs to.
 */
public class SpecItemGraphNode {

	private static final String ID_PROPERTY = "id";

	private static final String LABEL_PROPERTY = "label";

	private static final String KEY_PROPERTY = "key";

	/** The internal id of the spec item; links refer to nodes by it. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The label shown for the node. */
	@JsonProperty(LABEL_PROPERTY)
	private final String label;

	/** The key of the spec item's type, by which the graph groups its nodes. */
	@JsonProperty(KEY_PROPERTY)
	private final String key;

	/**
	 * Creates a node.
	 */
	@JsonCreator
	public SpecItemGraphNode(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(LABEL_PROPERTY) String label,
			@JsonProperty(KEY_PROPERTY) String key) {
		this.id = id;
		this.label = label;
		this.key = key;
	}

	/**
	 * The internal id of the spec item.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The label shown for the node.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * The key of the spec item's type group.
	 */
	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, label, key);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A spec item added twice gives equal nodes, which its type group stores once.
		return obj instanceof SpecItemGraphNode other && Objects.equals(id, other.id)
				&& Objects.equals(label, other.label) && Objects.equals(key, other.key);
	}

}
