/*
 * Reads each tree-map node from JSON as a buffered tree, picks a concrete node class from which
 * marker property the tree contains, then has the parser's codec bind that same tree to the chosen
 * class. Buffering the whole value first is what allows its properties to be inspected before the
 * type is known.
 */
package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.melnevo.index.dashboard.widgets.CodeCityNode;

import java.io.IOException;

import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** Custom deserializer for tree map nodes. */
public class TreeMapNodeDeserializer extends JsonDeserializer<ITreeMapNode<?>> {

	/** {@inheritDoc} */
	@Override
	public ITreeMapNode<?> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
		TreeNode node = parser.readValueAsTree();
		ObjectCodec codec = parser.getCodec();
		Class<? extends ITreeMapNode<?>> targetClass = determineTargetClass(node);
		return codec.treeToValue(node, targetClass);
	}

	/** Determines the concrete node class from the properties present in the JSON node. */
	private Class<? extends ITreeMapNode<?>> determineTargetClass(TreeNode node) {
		// The checks run in order, so a node carrying both methodName and buildingHeight becomes a
		// TgaMethodTreeMapNode; a node with none of the three markers falls back to TreeMapNode.
		if (node.get("methodName") != null) {
			return TgaMethodTreeMapNode.class;
		} else if (node.get("buildingHeight") != null) {
			return CodeCityNode.class;
		} else if (node.get("relatedIssueIds") != null) {
			return RelatedIssuesTreeMapNode.class;
		} else {
			return TreeMapNode.class;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> handledType() {
		return ITreeMapNode.class;
	}
}
