package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The base for the method-based method tree map nodes.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public abstract class MethodTreeMapNodeBase extends TreeMapNodeBase<Void> {

	/** Serialization version id. */
	private static final long serialVersionUID = 1L;

	/** Json property name for {@link #methodName}. */
	protected static final String METHOD_NAME_PROPERTY = "methodName";

	/** Region of the method in the source code */
	@JsonUnwrapped
	protected final OffsetBasedRegion region;

	/** Name of the method */
	@JsonProperty(METHOD_NAME_PROPERTY)
	protected final String methodName;

	/**
	 * Creates a new node for the given uniform path.
	 *
	 * @param uniformPath uniform path of the node.
	 */
	protected MethodTreeMapNodeBase(String uniformPath) {
		// A zero-length region and empty method name mark an intermediate node rather than a
		// method.
		this(uniformPath, new OffsetBasedRegion(0, 0), "");
	}

	/**
	 * Creates a new leaf node.
	 *
	 * @param uniformPath uniform path of the node.
	 */
	protected MethodTreeMapNodeBase(String uniformPath, OffsetBasedRegion region, String methodName) {
		super(uniformPath);
		this.region = region;
		this.methodName = methodName;
	}

	@Override
	public String getText() {
		// This produces the base text followed by ":start-end", a line break, and the method name;
		// intermediate nodes therefore show ":0-0" and an empty name.
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	/** Returns the region. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns the method name. */
	public String getMethodName() {
		return methodName;
	}

	@Override
	protected String getElementName() {
		// Intermediate nodes have an empty name, so they fall back to the path-based name from the
		// base class.
		if (StringUtils.isEmpty(methodName)) {
			return super.getElementName();
		}
		return methodName;
	}

}
