package com.melnevo.wia;

/**
 * The link roles between spec items known to all connectors. Each role has a name seen from the linking item, the
 * opposite name seen from the linked item, and a merged name for the link regardless of its direction.
 */
public enum EDefaultSpecItemLinkRole {

	/** An item tracks another one. */
	TRACKS("Tracks", "Tracked by"),

	/** An item is the parent of another one. */
	PARENT("Parent", "Child"),

	/** An item (e.g. a defect) affects another one (e.g. a plan item). */
	AFFECTS("Affects", "Affected by"),

	/** An item is the result of another one. */
	RESULT("Result", "Result of"),

	/** An item is related to another one; the relation has no direction. */
	RELATES_TO("Relates to", "Relates to"),

	/** An item duplicates another one. */
	DUPLICATES("Duplicates", "Duplicated by"),

	/** An item depends on (is blocked by) another one. */
	DEPENDS_ON("Depends on", "Blocks"),

	/** An item is a copy of another one. */
	COPY("Copied from", "Copied to");

	/** The name seen from the linking item. */
	private final String linkRoleName;

	/** The name seen from the linked item. */
	private final String oppositeLinkRoleName;

	EDefaultSpecItemLinkRole(String linkRoleName, String oppositeLinkRoleName) {
		this.linkRoleName = linkRoleName;
		this.oppositeLinkRoleName = oppositeLinkRoleName;
	}

	/** Returns the name seen from the linking item, e.g. "Tracks". */
	public String getLinkRoleName() {
		return linkRoleName;
	}

	/** Returns the name seen from the linked item, e.g. "Tracked by". */
	public String getOppositeLinkRoleName() {
		return oppositeLinkRoleName;
	}

	/**
	 * Returns the name of the link regardless of its direction: both names joined, e.g. "Tracks / Tracked by", or the
	 * single name of an undirected role.
	 */
	public String getMergedLinkRoleName() {
		if (linkRoleName.equals(oppositeLinkRoleName)) {
			return linkRoleName;
		}
		return linkRoleName + " / " + oppositeLinkRoleName;
	}
}
