package com.melnevo.index.testgap;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Represents one line of the coverage output of a unit test.
 */
public class UsageInfo implements Comparable<UsageInfo> {

	private final long executionCount;

	private String uniformPathToFile;

	private final OffsetBasedRegion region;

	private final AssociatedMethodInfo methodInfo;

	public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount,
					 AssociatedMethodInfo methodInfo) {
		this.uniformPathToFile = uniformPath;
		this.region = region;
		this.methodInfo = methodInfo;
		this.executionCount = executionCount;
	}

	/**
	 * Creates a placeholder for a file without a known method: an empty region at offset 0, an
	 * execution count of 0 and a null method info.
	 */
	public static UsageInfo createEmpty(String uniformPath) {
		return new UsageInfo(uniformPath, new OffsetBasedRegion(0, 0), 0, null);
	}

	/**
	 * Returns how often this line was executed.
	 */
	public long getExecutionCount() {
		return executionCount;
	}

	/**
	 * Returns the uniform path of the file that was accessed by the test
	 */
	public String getUniformPath() {
		return uniformPathToFile;
	}

	/**
	 * Returns the region inside the given {@link UsageInfo#getUniformPath()} that was accessed
	 */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	/**
	 * Returns the method that was accessed
	 */
	public AssociatedMethodInfo getMethodInfo() {
		// Returns null for instances built by createEmpty.
		return methodInfo;
	}

	@Override
	public String toString() {
		String methodName = "No method info provided";
		// Handles the null method info left by createEmpty.
		if (methodInfo != null) {
			methodName = methodInfo.getMethodName();
		}
		return String.format("path: %s, region start: %d, region end: %d, method name: %s",
				uniformPathToFile, region.getStart(), region.getEnd(), methodName);
	}

	/**
	 * Orders only by method info, so usages in different regions of the same method compare as 0;
	 * null sorts according to compareNullSafe.
	 */
	@Override
	public int compareTo(UsageInfo other) {
		if (other == null) {
			// A non-null instance sorts after null.
			return 1;
		}
		return ObjectUtils.compareNullSafe(methodInfo, other.methodInfo);
	}

	/** Sets the path to file. */
	void setUniformPathToFile(String uniformPathToFile) {
		// The path is the only mutable field, so code that keeps these objects in path-keyed
		// collections must re-insert them after a change.
		this.uniformPathToFile = uniformPathToFile;
	}
}
