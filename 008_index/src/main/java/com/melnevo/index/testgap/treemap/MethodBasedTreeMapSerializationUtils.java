/*
 * Writes method tree maps and single values as JSON text into a StringBuilder by hand. Every
 * append helper emits a key, a colon, the value and a trailing comma. The object and array writers
 * then delete the last character to drop the final comma before closing. Nested nodes are written
 * by recursion between appendTreeMapNode and serializeChildren. The public append methods also
 * leave their trailing comma, so the caller must strip or follow it.
 */
package com.melnevo.index.testgap.treemap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class MethodBasedTreeMapSerializationUtils {

	private MethodBasedTreeMapSerializationUtils() {
		// Only the static helpers are meant to be used, so construction always fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Appends a property key to a string that will constitute a JSON.
	 */
	public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
		return stringBuilder.append("\"").append(key).append("\":");
	}

	/**
	 * Serializes the given tree map node (including its children) into JSON and appends it under the given key to the
	 * supplied string builder.
	 */
	public static StringBuilder append(StringBuilder stringBuilder, String key, TgaMethodTreeMapNode rootNode) {
		appendKey(stringBuilder, key);
		// The node object is followed by a comma, like every other value appended under a key.
		return appendTreeMapNode(rootNode, stringBuilder).append(",");
	}

	/**
	 * Serializes the given key-value pair into JSON and appends it to the supplied string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(",");
	}

	/**
	 * Serializes the given key-value pair into JSON and appends it to the supplied string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, CommitDescriptor commit) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(commit)).append(",");
	}

	/**
	 * Serializes the given key-value pair into JSON and appends it to the supplied string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
		// StringBuilder.append(double) writes the decimal form, so an area of 12 appears as 12.0.
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Serializes the value into a long.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Serializes the value into a JSON string array.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, Collection<String> value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(',');
	}

	private static StringBuilder appendTreeMapNode(TgaMethodTreeMapNode node, StringBuilder stringBuilder) {
		stringBuilder.append("{");
		// The String overload passes the path through JsonUtils, so it is quoted rather than
		// written raw.
		append(stringBuilder, "uniformPath", node.getUniformPath());
		appendLineBasedRegion(stringBuilder, "lineBasedRegion", node.getLineBasedRegion());
		append(stringBuilder, "methodName", node.getMethodName());
		// The state is written by enum constant name.
		append(stringBuilder, "state", node.getState().name());
		// Absent optional fields are left out of the object entirely, not written as null.
		if (node.getLastChangedInIssueId() != null) {
			appendIssueId(stringBuilder, "lastChangedInIssueId", node.getLastChangedInIssueId());
		}
		if (node.getLastChangedTimestamp() != null) {
			// The Long is unboxed, so this goes to the long overload and is written without
			// quotes.
			append(stringBuilder, "lastChangedTimestamp", node.getLastChangedTimestamp());
		}
		if (node.getLastTestTimestamp() != null) {
			append(stringBuilder, "lastTestTimestamp", node.getLastTestTimestamp());
		}
		long count = node.getCount();
		// The sentinel NO_COUNT_AVAILABLE (-1) means no count, so the key is omitted.
		if (count != TgaMethodTreeMapNode.NO_COUNT_AVAILABLE) {
			append(stringBuilder, "count", count);
		}

		append(stringBuilder, "start", node.getRegion().getStart());
		append(stringBuilder, "end", node.getRegion().getEnd());
		append(stringBuilder, "x", node.getX());
		append(stringBuilder, "y", node.getY());
		append(stringBuilder, "width", node.getWidth());
		append(stringBuilder, "height", node.getHeight());
		append(stringBuilder, "area", node.getArea());

		// The children key is written only for a non-empty list, so serializeChildren never sees
		// an empty one.
		if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
			serializeChildren(node, stringBuilder);
		}
		// At least one field was appended above, so the last character is always a comma:
		// "area":12.0, becomes "area":12.0 before the brace closes.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.append("}");
	}

	private static void appendLineBasedRegion(StringBuilder jsonStringBuilder, String key, LineBasedRegion region) {
		appendKey(jsonStringBuilder, key);
		jsonStringBuilder.append("{");
		append(jsonStringBuilder, "start", region.getStart());
		append(jsonStringBuilder, "end", region.getEnd());
		// The start and end appends each left a comma, and this removes the last one before
		// closing the region object.
		jsonStringBuilder.deleteCharAt(jsonStringBuilder.length() - 1);
		jsonStringBuilder.append("},");
	}

	private static void appendIssueId(StringBuilder jsonStringBuilder, String key, MelnevoIssueId issueId) {
		appendKey(jsonStringBuilder, key);
		jsonStringBuilder.append("{");
		append(jsonStringBuilder, "internalId", issueId.getInternalId());
		append(jsonStringBuilder, "externalId", issueId.getExternalId());
		append(jsonStringBuilder, "connectorId", issueId.getConnectorId());
		jsonStringBuilder.deleteCharAt(jsonStringBuilder.length() - 1);
		jsonStringBuilder.append("},");
	}

	private static void serializeChildren(TgaMethodTreeMapNode rootNode, StringBuilder result) {
		List<ITreeMapNode<Void>> children = rootNode.getChildren();
		appendKey(result, "children").append("[");

		for (ITreeMapNode<Void> voidITreeMapNode : children) {
			TgaMethodTreeMapNode child = (TgaMethodTreeMapNode) voidITreeMapNode;
			// Recursion writes each child as a full object, including its own children.
			appendTreeMapNode(child, result).append(",");
		}
		// The list is non-empty here, so this removes the comma after the last child, not the
		// opening bracket.
		result.deleteCharAt(result.length() - 1);
		// The comma after the array is the one removed by the enclosing node's deleteCharAt.
		result.append("],");
	}
}
