package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Abstract tree map node representing a method.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public abstract class MethodTreeMapNodeBase extends TreeMapNodeBase<Void> {

	private static final long serialVersionUID = 1L;
	protected static final String METHOD_NAME_PROPERTY = "methodName";
	/**
	 * Regions used for nodes that do not stand for a single method, such as roots and path nodes.
	 */
	protected static final OffsetBasedRegion DUMMY_REGION = new OffsetBasedRegion(0, 0);
	/**
	 * Line regions start at 1 here, unlike the offset region which starts at 0.
	 */
	protected static final LineBasedRegion DUMMY_LINE_REGION = new LineBasedRegion(1, 1);

	/**
	 * Offset based region.
	 */
	@JsonUnwrapped
	protected final OffsetBasedRegion region;

	/**
	 * Line based region.
	 */
	@JsonProperty("lineBasedRegion")
	protected final LineBasedRegion lineBasedRegion;

	/**
	 * The method name.
	 */
	@JsonProperty(METHOD_NAME_PROPERTY)
	protected final String methodName;

	/**
	 * Constructs a node with the given uniform path. Dummy values are used for region, line based region and method
	 * name.
	 */
	protected MethodTreeMapNodeBase(String uniformPath) {
		this(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "");
	}

	/**
	 * Constructs new leaf node
	 *
	 * @param uniformPath     uniform path of new node
	 * @param region          offset based region of the associated element in the AST file
	 * @param lineBasedRegion line based region of the associated element in the input file
	 * @param methodName      name of the method
	 */
	protected MethodTreeMapNodeBase(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName) {
		super(uniformPath);
		this.region = region;
		this.lineBasedRegion = lineBasedRegion;
		this.methodName = methodName;
	}

	@Override
	public String getText() {
		// Text has the form "path:start-end", a line separator, then the method name; for dummy
		// nodes this reads ":0-0" with an empty name.
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	/**
	 * Returns the (offset based) region.
	 */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * Returns the line based region.
	 */
	public LineBasedRegion getLineBasedRegion() {
		return lineBasedRegion;
	}

	/**
	 * The method name.
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns the method name as name of the tree map node, or the default element name if the method name is empty.
	 */
	@Override
	protected String getElementName() {
		// Path nodes have an empty method name and fall back to the default element name.
		if (StringUtils.isEmpty(methodName)) {
			return super.getElementName();
		}
		return methodName;
	}
}
