package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * One node of the method treemap.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public class MethodTreeMapNode extends TreeMapNode {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Method name. */
	@JsonProperty("methodName")
	private final String methodName;

	/** Method node start offset. */
	@JsonProperty("startOffset")
	private final Integer startOffset;

	/** Method node end offset. */
	@JsonProperty("endOffset")
	private final Integer endOffset;

	/**
	 * Creates a new node for the given uniform path.
	 *
	 * @param uniformPath
	 *            uniform path of the node.
	 * @param metricValue
	 *            value string of the node.
	 * @param area
	 *            area of the node.
	 * @param methodName
	 *            name of the method.
	 * @param startOffset
	 *            start offset of the method in the file.
	 * @param endOffset
	 *            end offset of the method in the file.
	 * @param color color of the node.
	 */
	public MethodTreeMapNode(String uniformPath, String methodName, int startOffset, int endOffset, double area,
			String metricValue, Color color) {
		// The offsets are boxed to Integer fields, so they are never null when set through this
		// constructor.
		super(uniformPath, area, metricValue, color);
		this.methodName = methodName;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

}
