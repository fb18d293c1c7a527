package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.rtc.client.model.RtcAuditableLink;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Helper for creating work item link references specific for cross-referencing in different work items.
 */
public class RtcWorkItemLinkHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Pattern WORK_ITEM_URI_PATTERN =
			Pattern.compile(".*/com.ibm.team.workitem.WorkItem/(?<workItemId>\\d+)");

	/**
	 * Returns a Map of the linked work items per link role in the passed work item. Links with unknown link roles
	 * are ignored.
	 *
	 * @param workItem         The work item, whose links we should extract
	 * @param internalIdLookup A lookup map for mapping internal ids to the visible WorkItem ids
	 * @return a Map of the work item's linked work items in the {@link ERtcWorkItemLinkRole link roles}. The link
	 * roles are encoded as Melnevo internal {@link ERtcWorkItemLinkRole ids}
	 */
	public static Map<String, List<String>> extractLinkRoles(RtcWorkItem workItem,
			Map<String, String> internalIdLookup) {

		List<RtcAuditableLink> links = workItem.getLinks();
		Map<String, List<String>> linkRoleToIds = new HashMap<>();
		for (RtcAuditableLink link : links) {
			Pair<String, String> linkRoleAndId = getLinkRoleAndId(link, workItem, internalIdLookup);

			if (linkRoleAndId == null) {
				continue;
			}

			String linkRoleName = linkRoleAndId.getFirst();
			String workItemId = linkRoleAndId.getSecond();

			// The role is recorded even when the linked id cannot be resolved, so a role may map
			// to an empty list.
			linkRoleToIds.putIfAbsent(linkRoleName, new ArrayList<>());
			if (workItemId != null) {
				linkRoleToIds.get(linkRoleName).add(workItemId);
			}
		}

		return linkRoleToIds;
	}

	/**
	 * Returns the link role as well as the id of the other work item of a link regarding the given work item.
	 *
	 * @param link             Link to the other work item.
	 * @param workItem         Work item that has the link to the other work item.
	 * @param internalIdLookup A lookup map for mapping internal ids to the visible WorkItem ids.
	 * @return the link role name used in Melnevo for the link in the reference type of the link relative to the
	 * given work item as well as the Id of the other work item of the specified link.
	 */
	private static Pair<String, String> getLinkRoleAndId(RtcAuditableLink link, RtcWorkItem workItem,
			Map<String, String> internalIdLookup) {
		ERtcWorkItemLinkRole linkRole = ERtcWorkItemLinkRole.fromType(link.getName());

		if (linkRole == null) {
			LOGGER.error("Unknown link type " + link.getName() + " in work item " + workItem.getIdAsString() +
					". Skipping this link type.");
			return null;
		}

		String referenceType = link.getTargetReferenceType();
		// URI references carry the numeric work item id in the URI; item references carry internal
		// ids that must be translated.
		if ("URI_REFERENCE".equals(referenceType)) {
			return getLinkForUriReference(workItem, linkRole, link.getTargetUri());
		} else if ("ITEM_REFERENCE".equals(referenceType)) {
			return getLinkForItemReference(workItem, linkRole, link.getSourceItemId(), link.getTargetItemId(),
					internalIdLookup);
		} else {
			LOGGER.error("Unknown or missing reference type for link " + link.getName() + " of work item " +
					workItem.getIdAsString() + ". Skipping this link.");
			return null;
		}
	}

	private static Pair<String, String> getLinkForUriReference(RtcWorkItem workItem, ERtcWorkItemLinkRole linkRole,
			String targetUri) {
		if (targetUri == null) {
			LOGGER.error("Link " + linkRole.getReadableLinkRole() + " of work item " + workItem.getIdAsString() +
					" does not contain an URI to another work item. Skipping this link.");
			return null;
		}

		// matches() requires the whole URI to fit, ending in the numeric id with nothing after it.
		Matcher matcher = WORK_ITEM_URI_PATTERN.matcher(targetUri);
		if (!matcher.matches()) {
			LOGGER.error("The URI " + targetUri + " could not be matched against the work item URI pattern. " +
					"Skipping this link.");
			return null;
		}

		String workItemId = matcher.group("workItemId");
		return new Pair<>(linkRole.getLinkRoleName(), workItemId);
	}

	private static Pair<String, String> getLinkForItemReference(RtcWorkItem workItem,
			ERtcWorkItemLinkRole linkRole, String sourceItemId, String targetItemId,
			Map<String, String> internalToUserVisibleIds) {

		if (sourceItemId == null || targetItemId == null) {
			LOGGER.error("Missing source or target item for link " + linkRole.getReadableLinkRole() +
					" in work item " + workItem.getIdAsString() + ". Skipping this link.");
			return null;
		}

		String linkRoleName = linkRole.getLinkRoleName();
		String linkedItemId = targetItemId;
		// When this work item is the link target, the link is seen from the other side, so the
		// opposite role and the source id are used.
		if (targetItemId.equals(workItem.getItemId())) {
			linkRoleName = linkRole.getOppositeLinkRoleName();
			linkedItemId = sourceItemId;
		}
		// Yields a null id when the linked item is not in the lookup, e.g. when it was not part of
		// this scan.
		return new Pair<>(linkRoleName, internalToUserVisibleIds.get(linkedItemId));
	}
}
