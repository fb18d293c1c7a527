/*
 * Supplies the LDAP-specific steps of group synchronization to SynchronizeGroupsAsyncStrategyBase:
 * finding groups not yet known locally, copying permissions onto new groups, checking whether a
 * remote group exists, and naming the trigger class. Group discovery and permission copying do
 * nothing unless the ENABLE_LDAP_GROUP_AUTO_IMPORT feature toggle is on. Permission copying also
 * needs a system property that names a base group. The existence check wraps LDAPException in
 * AuthenticationToolException.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeGroupsAsyncStrategyBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes groups with the configured LDAP server.
 */
/* package */ class LDAPSynchronizeGroupsAsyncStrategy
		extends SynchronizeGroupsAsyncStrategyBase<LDAPServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String PERMISSION_BASE_GROUP_PROPERTY_NAME = "com.melnevo.enable-ldap-group-auto-import.permission-base";
	/**
	 * This is read once, when the class loads, so setting the property later has no effect. It is
	 * null when the property is not set.
	 */
	private static final String PERMISSIONS_BASE_GROUP = System.getProperty(PERMISSION_BASE_GROUP_PROPERTY_NAME);
	private final PermissionIndex permissionIndex;
	private final ServerOptionIndex optionIndex;

	public LDAPSynchronizeGroupsAsyncStrategy(NamedServer<LDAPServerDescription> server, UserIndex userIndex,
											  UserGroupIndex groupIndex, GlobalAnalysisProgressIndex progressIndex,
											  PermissionIndex permissionIndex, ServerOptionIndex optionIndex, IImportGroupsStrategy importGroupsStrategy,
											  IMessageBroker messageBroker) {
		super(server, userIndex, groupIndex, progressIndex, importGroupsStrategy, messageBroker);
		this.permissionIndex = permissionIndex;
		this.optionIndex = optionIndex;
	}

	@Override
	protected Set<UserGroup> retrieveNewGroups() throws StorageException {
		// With the toggle off, no group counts as new, so nothing is handed on for import.
		if (!EFeatureToggle.ENABLE_LDAP_GROUP_AUTO_IMPORT.isEnabled()) {
			return Collections.emptySet();
		}

		List<UserGroup> retrievedGroups = LDAPUtils.searchForAllGroupEntries(getServer().name(),
				getServer().serverDescription());

		Set<UserGroup> groupsToImport = filterNewGroups(groupIndex, retrievedGroups);
		LOGGER.info("Retrieved new groups: " + groupsToImport);
		return groupsToImport;
	}

	private static Set<UserGroup> filterNewGroups(UserGroupIndex groupIndex, List<UserGroup> retrievedGroups)
			throws StorageException {
		// getUserGroups is called with the retrieved names in order, and the loop assumes its
		// result lines up with retrievedGroups by index, with null for a name that has no local
		// group. Example: retrieved A, B, C with only A known locally gives [A, null, null], so B
		// and C are imported.
		List<UserGroup> existingGroups = groupIndex
				.getUserGroups(CollectionUtils.map(retrievedGroups, UserGroup::getName));
		Set<UserGroup> groupsToImport = new HashSet<>();
		for (int i = 0; i < retrievedGroups.size(); i++) {
			if (existingGroups.get(i) == null) {
				groupsToImport.add(retrievedGroups.get(i));
			}
		}
		return groupsToImport;
	}

	@Override
	protected void copyPermissionsOfNewGroup(UserGroup newGroup) throws StorageException {
		if (!EFeatureToggle.ENABLE_LDAP_GROUP_AUTO_IMPORT.isEnabled()) {
			return;
		}

		// Without the property, a new group gets no permissions copied from a base group.
		if (StringUtils.isEmpty(PERMISSIONS_BASE_GROUP)) {
			return;
		}

		PermissionUtils
				.copyPermissions(groupIndex, permissionIndex, PERMISSIONS_BASE_GROUP, newGroup.getName());
	}

	@Override
	protected boolean groupExists(UserGroup group) throws StorageException, AuthenticationToolException {
		try {
			// Existence is checked against the group's remote group, not its local name.
			return LDAPUtils.groupExists(group.getRemoteGroup(), getServer().serverDescription(), optionIndex);
		} catch (LDAPException e) {
			throw new AuthenticationToolException("Failed to check for group existence.", e);
		}
	}

	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return LDAPSynchronizeTriggerManual.class;
	}
}
