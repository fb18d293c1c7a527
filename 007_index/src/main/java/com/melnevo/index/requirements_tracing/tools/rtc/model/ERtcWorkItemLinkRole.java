package com.melnevo.index.requirements_tracing.tools.rtc.model;

import com.melnevo.wia.EDefaultSpecItemLinkRole;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Roles for links between work items in IBM RTC.
 * They are fully defined with their link type, which direction they have and the readable role they express.
 */
@ExportToTypeScript
public enum ERtcWorkItemLinkRole {

	/**
	 * The referenced work item is the parent of the given work item
	 */
	PARENT("com.ibm.team.workitem.linktype.parentworkitem", EDefaultSpecItemLinkRole.PARENT, false, false),

	/**
	 * The referenced work item is blocked by the given work item
	 */
	BLOCKS("com.ibm.team.workitem.linktype.blocksworkitem", EDefaultSpecItemLinkRole.DEPENDS_ON, true, false),

	/**
	 * The referenced work items duplicate the given work item
	 */
	DUPLICATE("com.ibm.team.workitem.linktype.duplicateworkitem", EDefaultSpecItemLinkRole.DUPLICATES, true, false),

	/**
	 * The referenced work items are related to the given work item
	 */
	RELATED("com.ibm.team.workitem.linktype.relatedworkitem", EDefaultSpecItemLinkRole.RELATES_TO, false, false),

	/**
	 * The referenced work items are copied from the given work item
	 */
	COPY("com.ibm.team.workitem.linktype.copiedworkitem", EDefaultSpecItemLinkRole.COPY, false, false),

	/**
	 * The referenced work item is caused by the given action
	 */
	RESULT("com.ibm.team.enterprise.promotion.linktype.resultWorkItem", EDefaultSpecItemLinkRole.RESULT, false, false),

	/**
	 * The referenced work item is tracked by the given work item.
	 */
	TRACKS("com.ibm.team.workitem.linktype.tracksworkitem", EDefaultSpecItemLinkRole.TRACKS, false, true),

	/**
	 * The referenced work item tracks the given work item.
	 */
	TRACKED_BY("com.ibm.team.workitem.linktype.trackedworkitem", EDefaultSpecItemLinkRole.TRACKS, true, true),

	/**
	 * The referenced work item affects the given work item.
	 */
	AFFECTS("com.ibm.team.workitem.linktype.cm.affectsPlanItem", EDefaultSpecItemLinkRole.AFFECTS, false, true),

	/**
	 * The referenced work item affected by the given work item
	 */
	AFFECTED_BY("com.ibm.team.workitem.linktype.cm.affectedByDefect", EDefaultSpecItemLinkRole.AFFECTS, true, true),
	/**
	 * Each type string and each readable link role must be unique across all constants. The static
	 * maps below use Collectors.toMap, which throws on a duplicate key, so a clash would make the
	 * enum fail to initialize.
	 */
	;

	/** identifies the internal RTC artifact type */
	private final String type;

	/** describes the relation between the linked artifacts */
	private final EDefaultSpecItemLinkRole linkRole;

	/** defines if the roles are inverted from the defined relation */
	private final boolean isRoleInverted;

	/** is {@code true} if the relation is unidirectional and only one role is applicable */
	private final boolean unidirectional;

	/** human readable link role for display */
	private final String readableLinkRole;

	/** key value pairs to determine the link role via its internal RTC artifact type */
	private static final Map<String, ERtcWorkItemLinkRole> TYPE_TO_LINK = Arrays.stream(values())
			.collect(Collectors.toMap(ERtcWorkItemLinkRole::getType, Function.identity()));

	/** key value pairs to determine internal RTC artifact type via its human readable link role */
	private static final Map<String, String> READABLE_ROLE_TO_TYPE =
			Arrays.stream(values()).collect(Collectors.toMap(ERtcWorkItemLinkRole::getReadableLinkRole,
					ERtcWorkItemLinkRole::getType));

	/** Constructor. */
	ERtcWorkItemLinkRole(String type, EDefaultSpecItemLinkRole linkRole, boolean isRoleInverted,
						 boolean unidirectional) {
		// readableLinkRole must be assigned after the other three fields, because
		// determineReadableLinkRole reads linkRole, isRoleInverted and unidirectional and would
		// otherwise see null and false.
		this.type = type;
		this.linkRole = linkRole;
		this.isRoleInverted = isRoleInverted;
		this.unidirectional = unidirectional;
		this.readableLinkRole = determineReadableLinkRole();
	}

	/**
	 * Bidirectional roles show the merged name whatever their direction. Unidirectional roles pick
	 * a side by inversion: AFFECTS gets the AFFECTS link role name, and AFFECTED_BY gets its
	 * opposite name.
	 */
	private String determineReadableLinkRole() {
		if (!unidirectional) {
			return linkRole.getMergedLinkRoleName();
		}
		if (isRoleInverted) {
			return linkRole.getOppositeLinkRoleName();
		}
		return linkRole.getLinkRoleName();
	}

	/**
	 * The internal work item link type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns if the relation has only one applicable role.
	 */
	public boolean isUnidirectional() {
		return unidirectional;
	}

	/**
	 * The label that should be used to display the link
	 */
	public String getLinkRoleName() {
		// Inverted constants swap the two names. For example, BLOCKS is DEPENDS_ON inverted, so
		// its label is the opposite name of DEPENDS_ON.
		if (isRoleInverted) {
			return linkRole.getOppositeLinkRoleName();
		}
		return linkRole.getLinkRoleName();
	}

	/**
	 * The label that should be used to display the opposite link
	 */
	public String getOppositeLinkRoleName() {
		// This is always the other name from the one getLinkRoleName returns for the same
		// constant.
		if (isRoleInverted) {
			return linkRole.getLinkRoleName();
		}
		return linkRole.getOppositeLinkRoleName();
	}

	/**
	 * The readable form of the internal type for display
	 */
	public String getReadableLinkRole() {
		return readableLinkRole;
	}

	/**
	 * Returns the internal link type for a given {@link #getReadableLinkRole() readable link role}. Returns
	 * {@code null} if the link role does not match.
	 */
	public static String getTypeForReadableLinkRole(String linkRole) {
		// Keys are the readable roles computed in the constructor, so the lookup must use exactly
		// that text.
		return READABLE_ROLE_TO_TYPE.get(linkRole);
	}

	/** Returns the corresponding {@link ERtcWorkItemLinkRole} for the given internal link type. */
	public static ERtcWorkItemLinkRole fromType(String type) {
		// Returns null for an RTC link type that no constant declares.
		return TYPE_TO_LINK.get(type);
	}

}
