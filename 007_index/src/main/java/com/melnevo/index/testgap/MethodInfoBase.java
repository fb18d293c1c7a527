/*
 * Holds a coverage tree item's file path, code region and associated method info. The path can be
 * replaced after construction, while the region and info stay fixed, and ordering comes only from
 * the method info.
 */
package com.melnevo.index.testgap;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Base class for the coverage tree items. */
public abstract class MethodInfoBase implements Comparable<MethodInfoBase> {

	/**
	 * Not final, so setUniformPathToFile can change it later.
	 */
	protected String uniformPathToFile;

	protected final OffsetBasedRegion region;

	protected final AssociatedMethodInfo methodInfo;

	public MethodInfoBase(String uniformPathToFile, OffsetBasedRegion region, AssociatedMethodInfo methodInfo) {

		this.uniformPathToFile = uniformPathToFile;
		this.region = region;
		this.methodInfo = methodInfo;
	}

	public String getUniformPath() {
		return uniformPathToFile;
	}

	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}

	public void setUniformPathToFile(String uniformPathToFile) {
		this.uniformPathToFile = uniformPathToFile;
	}

	@Override
	public String toString() {
		String methodName = "No method info provided";
		if (methodInfo != null) {
			methodName = methodInfo.getMethodName();
		}
		// region must be non-null here; only a missing methodInfo has a fallback name.
		return ((String.format("path: %s, region: [%d-%d], method name: %s", uniformPathToFile, region.getStart(),
				region.getEnd(), methodName)));
	}

	@Override
	public int compareTo(MethodInfoBase other) {
		if (other == null) {
			return 1;
		}

		// Path and region play no part in ordering; only the two method infos are compared, with
		// null handling left to compareNullSafe.
		return ObjectUtils.compareNullSafe(this.methodInfo, other.methodInfo);
	}
}
