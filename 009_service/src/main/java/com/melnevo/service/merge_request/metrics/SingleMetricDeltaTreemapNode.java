package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * A TreeMapNode for {@link SingleMetricDeltaTreemapBuilder} that extends {@link TreeMapNode} with a change type.
 */
@NoIndexValueClass(rationale = "Only used as DTO")
public class SingleMetricDeltaTreemapNode extends TreeMapNode {

	/**
	 * Serialized to JSON with the inherited node fields.
	 */
	@JsonProperty("changeType")
	private final EChangeType changeType;

	/**
	 * @param uniformPath The unique (resource) path, to lookup elements among sibling nodes.
	 * @param area        The area of the rectangle in the area-aggregated Treemap.
	 * @param metricValue The metric value to display in the node.
	 * @param color       The color of the node.
	 * @param changeType  The change type of the entry.
	 */
	public SingleMetricDeltaTreemapNode(String uniformPath, double area, String metricValue, @Nullable Color color,
										EChangeType changeType) {
		super(uniformPath, area, metricValue, color);
		// Change type is required; a null throws right away instead of reaching the JSON output.
		this.changeType = Objects.requireNonNull(changeType, "changeType");
	}

	/**
	 * @see SerializationUtils#unsupportedReadObject(ObjectInputStream)
	 */
	@SuppressWarnings("UnusedMethod")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Java deserialization of this node is rejected; it is exchanged only as JSON.
		SerializationUtils.unsupportedReadObject(in);
	}

	/**
	 * @see SerializationUtils#unsupportedWriteObject(ObjectOutputStream)
	 */
	@SuppressWarnings("UnusedMethod")
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Java serialization is rejected in the same way as reading.
		SerializationUtils.unsupportedWriteObject(out);
	}

}
