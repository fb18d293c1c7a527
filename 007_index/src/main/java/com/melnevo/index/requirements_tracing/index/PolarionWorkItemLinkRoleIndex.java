/*
 * Persists the list of work item link roles for each Polarion project id in a global serializable
 * value index stored without rollback. It also returns the union of all role names across
 * projects. Entries are keyed by the raw project id, unlike the prefixed keys in
 * PolarionWorkItemTypeIndex.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index to store work item link roles per project. */
@Index(name = "polarion-work-item-link-role", options = EStorageOption.NO_ROLLBACK)
public class PolarionWorkItemLinkRoleIndex implements IGlobalIndex {

	private final ValueIndex<ArrayList<PolarionWorkItemLinkRole>> delegate;

	public PolarionWorkItemLinkRoleIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public List<PolarionWorkItemLinkRole> getWorkItemLinkRoles(String polarionProjectId) throws StorageException {
		return delegate.getValue(polarionProjectId);
	}

	public void setWorkItemLinkRoles(String polarionProjectId, ArrayList<PolarionWorkItemLinkRole> workItemLinkRoles)
			throws StorageException {
		delegate.setValue(polarionProjectId, workItemLinkRoles);
	}

	/**
	 * Flattens every project's list and takes both the name and the opposite name of each role,
	 * then drops nulls and duplicates. For example, roles (parent, child) in one project and
	 * (parent, null) in another yield {parent, child}.
	 */
	public Set<String> getAllWorkItemLinkRoles() throws StorageException {
		return delegate.getAllEntries()
				.extractSecondList()
				.stream()
				.flatMap(Collection::stream)
				.flatMap(entry -> Stream.of(entry.getName(), entry.getOppositeName())).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}
}
