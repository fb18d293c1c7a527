package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Identifies a work item by the connector that imported it and its id in the external tool. The internal id
 * combines both as "connector|external id" and is unique across connectors.
 */
public final class MelnevoIssueId implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates the connector id from the external id in the internal id. */
	private static final String SEPARATOR = "|";

	/** The internal id, "connector|external id". */
	@JsonProperty("internalId")
	private final String internalId;

	/** The id of the connector the item comes from. */
	@JsonProperty("connectorId")
	private final String connectorId;

	/** The id of the item in the external tool. */
	@JsonProperty("externalId")
	private final String externalId;

	/** Creates the id of the item with the given external id in the given connector. */
	public MelnevoIssueId(String connectorId, String externalId) {
		this(computeInternalId(connectorId, externalId), connectorId, externalId);
	}

	/** Creates an id from all three parts, e.g. when read back from storage or JSON. */
	@JsonCreator
	public MelnevoIssueId(@JsonProperty("internalId") String internalId, @JsonProperty("connectorId") String connectorId,
			@JsonProperty("externalId") String externalId) {
		this.internalId = internalId;
		this.connectorId = connectorId;
		this.externalId = externalId;
	}

	/** Returns the internal id for the given connector and external id: "connector|external id". */
	public static String computeInternalId(String connectorId, String externalId) {
		return connectorId + SEPARATOR + externalId;
	}

	/** Returns whether the given string has the form of an internal id, i.e. contains the connector separator. */
	public static boolean isValidInternalId(String internalId) {
		return internalId != null && internalId.contains(SEPARATOR);
	}

	/**
	 * Parses an internal id ("connector|external id"). The connector ends at the first separator, so external ids may
	 * themselves contain it.
	 */
	public static MelnevoIssueId fromInternalId(String internalId) {
		int separatorIndex = internalId.indexOf(SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not a valid internal issue id (expected 'connector|id'): " + internalId);
		}
		return new MelnevoIssueId(internalId, internalId.substring(0, separatorIndex),
				internalId.substring(separatorIndex + SEPARATOR.length()));
	}

	/** Returns an id for the given external id in the same connector. */
	public MelnevoIssueId withExternalId(String externalId) {
		return new MelnevoIssueId(connectorId, externalId);
	}

	/** Returns the internal id, "connector|external id". */
	public String getInternalId() {
		return internalId;
	}

	/** Returns the id of the connector the item comes from. */
	public String getConnectorId() {
		return connectorId;
	}

	/** Returns the id of the item in the external tool. */
	public String getExternalId() {
		return externalId;
	}

	/** Returns the uniform path of this item below the root of the given type: root/connector/external id. */
	public UniformPath computeUniformPath(UniformPath.EType type) {
		return UniformPath.ofSegments(type, connectorId, externalId);
	}

	/**
	 * Returns the uniform paths an item with this id may have, one per uniform path root of the work item types, for
	 * when the type of the item is not known.
	 */
	public List<UniformPath> toPossibleUniformPaths() {
		return Arrays.stream(EWorkItemType.values()).map(EWorkItemType::getUniformPathType).distinct()
				.map(this::computeUniformPath).toList();
	}

	/**
	 * Dispatches on the depth of a work item uniform path: the type root, a connector (one segment) or an item (two
	 * segments, connector and external id).
	 */
	public static <R, E extends Exception> R calculateBasedOnUniformPath(UniformPath uniformPath,
			FunctionWithException<UniformPath.EType, R, E> rootHandler,
			BiFunctionWithException<UniformPath.EType, String, R, E> connectorHandler,
			BiFunctionWithException<UniformPath.EType, MelnevoIssueId, R, E> itemHandler) throws E {
		UniformPath.EType type = uniformPath.getType();
		List<String> segments = uniformPath.getPathSegments();
		return switch (segments.size()) {
			case 0 -> rootHandler.apply(type);
			case 1 -> connectorHandler.apply(type, segments.get(0));
			case 2 -> itemHandler.apply(type, new MelnevoIssueId(segments.get(0), segments.get(1)));
			default -> throw new IllegalArgumentException("Not a work item path: " + uniformPath);
		};
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MelnevoIssueId otherId)) {
			return false;
		}
		return Objects.equals(internalId, otherId.internalId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(internalId);
	}

	/** Returns the internal id; {@link #fromInternalId(String)} turns it back into an equal id. */
	@Override
	public String toString() {
		return internalId;
	}
}
