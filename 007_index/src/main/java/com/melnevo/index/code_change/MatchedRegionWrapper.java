package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfo;

/**
 * The wrapper for a matched old region that also contains:
 * <p>
 * <ul>
 * <li>whether the matched region is semantically equivalent</li>
 * <li>the method info for the matched region (if there is a matching region in the database)</li>
 * </ul>
 */
public class MatchedRegionWrapper {

	/**
	 * The original old region.
	 */
	private final MatchRegion region;

	/**
	 * The method info of the corresponding old method.
	 */
	private MethodInfo methodInfo;

	/**
	 * Whether the old region is semantically equivalent to its corresponding new region.
	 */
	private final boolean semanticallyEquivalentToNewRegion;

	/**
	 * methodInfo may be null, and MethodInfoForRegionCreator then uses a dummy predecessor.
	 */
	public MatchedRegionWrapper(MatchRegion region, MethodInfo methodInfo, boolean semanticallyEquivalentToNewRegion) {
		this.region = region;
		this.methodInfo = methodInfo;
		this.semanticallyEquivalentToNewRegion = semanticallyEquivalentToNewRegion;
	}

	public MatchedRegionWrapper(MatchRegion region, boolean semanticallyEquivalentToNewRegion) {
		this(region, null, semanticallyEquivalentToNewRegion);
	}

	public MatchRegion getOldRegion() {
		return region;
	}

	public boolean isSemanticallyEquivalentToNewRegion() {
		return semanticallyEquivalentToNewRegion;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/**
	 * The region and the equivalence flag are final, and only the method info can be set later.
	 */
	public void setMethodInfo(MethodInfo methodInfo) {
		this.methodInfo = methodInfo;
	}

	@Override
	public String toString() {

		// A null region prints as "null".
		String regionString = null;
		if (region != null) {
			regionString = region.toString();
		}

		return regionString + ", semantically equivalent to new region: " + semanticallyEquivalentToNewRegion;
	}
}
