package com.melnevo.index.testgap.treemap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Methods for extracting the common logic of the method-based treemap serialization.
 */
public class MethodBasedTreeMapSerializationUtils {

	/**
	 * Adds a key value to the given JSON object string. Adds a colon after the key.
	 */
	public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
		// The key is written without escaping, so it must not contain quotes or backslashes.
		return stringBuilder.append("\"").append(key).append("\":");
	}

	/**
	 * Adds the given keyword and the treemap node to the given JSON object string. Adds a comma after the node.
	 */
	public static StringBuilder append(StringBuilder stringBuilder, String key, TgaMethodTreeMapNode rootNode) {
		// Every value writer leaves a trailing comma; the enclosing object or array strips the
		// last one when it closes.
		appendKey(stringBuilder, key);
		return appendTreeMapNode(rootNode, stringBuilder).append(",");
	}

	/**
	 * Serializes the given key and value into the given string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
		// Unlike keys, string values pass through the JSON serializer, so quotes and escaping are
		// handled there.
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(",");
	}

	/**
	 * Serializes the given key and value into the given string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, CommitDescriptor commit) {
		return appendKey(jsonStringBuilder, key)
				.append(commit.toJson()).append(",");
	}

	/**
	 * Serializes the given key and value into the given string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
		// The double is appended as Java prints it, so NaN or Infinity would produce JSON that is
		// not valid.
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Serializes the given key and value into the given string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Serializes the given key and value into the given string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, Collection<String> value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(',');
	}

	private static StringBuilder appendTreeMapNode(TgaMethodTreeMapNode node, StringBuilder stringBuilder) {
		// Fields follow in a fixed order, and optional fields are left out entirely rather than
		// written as null.
		stringBuilder.append("{");
		append(stringBuilder, "uniformPath", node.getUniformPath());
		append(stringBuilder, "methodName", node.getMethodName());
		append(stringBuilder, "state", node.getState().name());
		if (node.getLastChangedInIssueId() != null) {
			appendIssueId(stringBuilder, "lastChangedInIssueId", node.getLastChangedInIssueId());
		}
		if (node.getLastChangedTimestamp() != null) {
			append(stringBuilder, "lastChangedTimestamp", node.getLastChangedTimestamp());
		}
		if (node.getLastTestTimestamp() != null) {
			append(stringBuilder, "lastTestTimestamp", node.getLastTestTimestamp());
		}
		long count = node.getCount();
		// NO_COUNT_AVAILABLE (-1) marks a node without an execution count, so the count key is
		// left out.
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

		// Leaves write no children key at all, rather than an empty array.
		if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
			serializeChildren(node, stringBuilder);
		}
		// delete last comma
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.append("}");
	}

	/** Serializes the related issue ids by internal id, external id, and connector id. */
	private static void appendIssueId(StringBuilder jsonStringBuilder, String key, MelnevoIssueId issueId) {
		appendKey(jsonStringBuilder, key);
		jsonStringBuilder.append("{");
		append(jsonStringBuilder, "internalId", issueId.getInternalId());
		append(jsonStringBuilder, "externalId", issueId.getExternalId());
		append(jsonStringBuilder, "connectorId", issueId.getConnectorId());
		// This strips the comma after connectorId before closing, and the closing brace itself is
		// followed by a comma for the parent object.
		jsonStringBuilder.deleteCharAt(jsonStringBuilder.length() - 1);
		jsonStringBuilder.append("},");
	}

	/** Serializes the children of the given node. */
	private static void serializeChildren(TgaMethodTreeMapNode rootNode, StringBuilder result) {
		List<ITreeMapNode<Void>> children = rootNode.getChildren();
		// Callers reach this only with a non-empty child list, so the deletion below removes the
		// comma after the last child and not the bracket.
		appendKey(result, "children").append("[");
		for (ITreeMapNode<Void> voidITreeMapNode : children) {
			TgaMethodTreeMapNode child = (TgaMethodTreeMapNode) voidITreeMapNode;
			// Every child must be a TgaMethodTreeMapNode, or the cast fails.
			appendTreeMapNode(child, result).append(",");
		}
		result.deleteCharAt(result.length() - 1);
		result.append("],");
	}
}
