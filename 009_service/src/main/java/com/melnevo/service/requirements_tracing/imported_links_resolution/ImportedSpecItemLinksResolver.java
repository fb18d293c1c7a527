/*
 * Turns a spec item's raw link ids and parent ids into display data by looking up each referenced
 * item through a caller-supplied resolver. For each item, resolve gathers links grouped by role,
 * then the direct parent info, then the additional parent infos, and puts the direct parent in
 * front. Items the resolver cannot find are kept with null subject and type info, and links to
 * them are marked not imported. Every helper is static and stateless, so the only shared
 * dependency is the resolver passed in.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

public class ImportedSpecItemLinksResolver {

	@FunctionalInterface
	public interface ISpecItemResolver {
		List<SpecItem> getSpecItemsByIds(Collection<MelnevoIssueId> ids) throws StorageException;

		default SpecItem getSpecItemById(MelnevoIssueId id) throws StorageException {
			return getSpecItemsByIds(List.of(id)).get(0);
		}
	}

	/**
	 * Index 0 of the parent info list always holds the direct parent, even when the item has none,
	 * in which case that entry has a null subject and type info.
	 */
	public static ImportedLinksAndTypeResolution resolve(ISpecItemResolver specItemResolver, SpecItem specItem)
			throws StorageException {
		Map<String, List<SpecItemLink>> resolvedSpecItemLinks = resolveLinks(specItemResolver, specItem);
		SpecItemInfo parentInfo = resolveParentInfos(specItemResolver, specItem);
		List<SpecItemInfo> additionalParentInfos = resolveAdditionalParentInfos(specItemResolver, specItem);
		// Inserting at 0 relies on resolveAdditionalParentInfos returning its own modifiable
		// ArrayList.
		additionalParentInfos.add(0, parentInfo);

		return new ImportedLinksAndTypeResolution(resolvedSpecItemLinks, additionalParentInfos);
	}

	public static List<ImportedLinksAndTypeResolution> resolve(ISpecItemResolver specItemResolver,
															  Collection<? extends SpecItem> specItems) throws StorageException {
		List<ImportedLinksAndTypeResolution> resolutions = new ArrayList<>(specItems.size());
		for (SpecItem specItem : specItems) {
			resolutions.add(resolve(specItemResolver, specItem));
		}
		return resolutions;
	}

	private static List<SpecItemInfo> resolveAdditionalParentInfos(ISpecItemResolver specItemResolver,
																   SpecItem specItem) throws StorageException {
		List<MelnevoIssueId> additionalParentIds = specItem.getAdditionalParents();
		List<SpecItem> additionalParents = specItemResolver.getSpecItemsByIds(additionalParentIds);

		List<SpecItemInfo> additionalParentInfos = new ArrayList<>();
		// Produces one info per returned entry, in the resolver's order, and a null entry becomes
		// an info with both fields null.
		for (SpecItem parentItem : additionalParents) {
			SpecItemInfo parentInfo;
			if (parentItem == null) {
				parentInfo = new SpecItemInfo(null, null);
			} else {
				parentInfo = new SpecItemInfo(parentItem.getSubject(), parentItem.getTypeInfo());
			}
			additionalParentInfos.add(parentInfo);
		}
		return additionalParentInfos;
	}

	private static SpecItemInfo resolveParentInfos(ISpecItemResolver specItemResolver,
												   SpecItem specItem) throws StorageException {
		MelnevoIssueTypeInfo parentTypeInfo = null;
		String parentSubject = null;

		Optional<MelnevoIssueId> parentId = specItem.getParentId();
		if (parentId.isPresent()) {
			SpecItem parentSpecItem = specItemResolver.getSpecItemById(parentId.get());
			// the parent spec item may not be available
			if (parentSpecItem != null) {
				parentTypeInfo = parentSpecItem.getTypeInfo();
				parentSubject = parentSpecItem.getSubject();
			}
		}

		return new SpecItemInfo(parentSubject, parentTypeInfo);
	}

	/**
	 * Role names and id lists are parallel lists read with the same index i. For example, roles
	 * ["has parent", "verifies"] with ids [[P], [A, B]] yield {"verifies": [link A, link B]}. Two
	 * slots with the same role name are merged into one list.
	 */
	private static Map<String, List<SpecItemLink>> resolveLinks(ISpecItemResolver specItemResolver,
																SpecItem specItem) throws StorageException {
		List<String> linkedSpecItemRoles = specItem.getLinkRoles();
		List<List<MelnevoIssueId>> linkedSpecItemIds = specItem.getLinkedSpecItems();

		Map<String, List<SpecItemLink>> resolvedSpecItemLinks = new HashMap<>();
		for (int i = 0; i < linkedSpecItemIds.size(); i++) {
			// ignore parent role because the parent is resolved separately into the parent infos
			if (linkedSpecItemRoles.get(i).equals("has parent") || linkedSpecItemIds.get(i).isEmpty()) {
				continue;
			}

			List<MelnevoIssueId> splitIds = linkedSpecItemIds.get(i);
			// linkedSpecItems.get(j) is matched to splitIds.get(j), so the resolver must return a
			// list aligned with the requested ids.
			List<SpecItem> linkedSpecItems = specItemResolver.getSpecItemsByIds(splitIds);

			for (int j = 0; j < splitIds.size(); j++) {
				MelnevoIssueId splitId = splitIds.get(j);
				SpecItem linkedSpecItem = linkedSpecItems.get(j);

				// determine linked item type info
				MelnevoIssueTypeInfo linkedSpecItemTypeInfo = null;
				if (linkedSpecItem != null && linkedSpecItem.getTypeInfo() != null) {
					linkedSpecItemTypeInfo = linkedSpecItem.getTypeInfo();
				}

				// determine linked item subject
				String linkedSpecItemSubject = null;
				if (linkedSpecItem != null) {
					linkedSpecItemSubject = linkedSpecItem.getSubject();
				}

				SpecItemLink specItemLink = new SpecItemLink(
						splitId, linkedSpecItemRoles.get(i), linkedSpecItem != null, linkedSpecItemTypeInfo,
						linkedSpecItemSubject
				);
				// Groups links by their role name, creating the list on the first link of each
				// role.
				resolvedSpecItemLinks.computeIfAbsent(specItemLink.getRoleName(), ignored -> new ArrayList<>()).add(
						specItemLink);
			}

		}
		return resolvedSpecItemLinks;
	}
}
