/*
 * Moves the dashboard index to a layout where each dashboard is stored under a UUID derived from
 * its old qualified name, and its user, group and project access entries become role assignments
 * in the permission store. migrate runs the steps in a fixed order. Dashboard templates come
 * first, then the dashboards, which yield both the name-to-UUID map and the collected role
 * assignments. The map is used to rewrite dashboard references in user options and favorites. The
 * role assignments are merged into the permission store last, together with the new global role
 * changes.
 */
package com.melnevo.index.migration.v116_dashboards;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;
import com.melnevo.index.migration.ClassNameMigrator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrates the dashboard index to storage system version 116. */
@ThreadSafe
public class MigrateVersion116DashboardIndex implements IMultiStoreMigrator {

	/**
	 * Separators of the project-to-dashboard mapping string in user options: entries are joined by
	 * ENTRY_SEPARATOR and each entry is project, KEY_VALUE_SEPARATOR, dashboard.
	 */
	private static final String KEY_VALUE_SEPARATOR = ">#>";
	/**
	 * Joins the parts of permission store keys, as built by createGlobalRoleKey and
	 * createRoleAssignmentKey.
	 */
	private static final String PERMISSION_INDEX_KEY_DELIMITER = "#";
	private static final String ENTRY_SEPARATOR = "!,!";
	private static final String DASHBOARD_INDEX_NAME = "dashboards";
	private static final String USER_OPTION_INDEX_NAME = "user-options";
	private static final String DASHBOARD_TEMPLATE_INDEX_NAME = "dashboard-templates";
	private static final String PERMISSION_INDEX_NAME = "permissions";
	private static final String FAVORITES_INDEX_NAME = "user-dashboard-favorites";
	/**
	 * Favorites store key whose value is not a serialized entity pool; migrateDashboardFavorites
	 * skips parsing it and writes its value back unchanged.
	 */
	private static final byte[] LAST_CHANGE_TIMESTAMP_KEY = StringUtils.stringToBytes("last-change-timestamp-key");

	/**
	 * Two separate migrators, so that the dashboard stores and the permission store each resolve
	 * only their own stored class names to the local V116 classes.
	 */
	private final ClassNameMigrator dashboardClassNameMigrator = new ClassNameMigrator();
	private final ClassNameMigrator permissionClassNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion116DashboardIndex() {
		// Dashboard classes
		dashboardClassNameMigrator.registerUnmigratedClass("com.melnevo.index.dashboard.DashboardDescriptor",
				V116DashboardDescriptorUnmigrated.class);
		// The same stored name is bound to both descriptor versions: stored descriptors are read
		// as V116DashboardDescriptorUnmigrated, and the V116DashboardDescriptorMigrated built from
		// them is written back under that name.
		dashboardClassNameMigrator.registerMigratedClass("com.melnevo.index.dashboard.DashboardDescriptor",
				V116DashboardDescriptorMigrated.class);
		dashboardClassNameMigrator.registerUnmigratedClass("com.melnevo.index.dashboard.DashboardAccessEntry",
				V116DashboardAccessEntryUnmigrated.class);
		dashboardClassNameMigrator.registerUnmigratedClass(
				"com.melnevo.index.dashboard.UserResolvedDashboardAccessEntry",
				V116UserResolvedDashboardAccessEntryUnmigrated.class);
		dashboardClassNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.User",
				V116User.class);
		dashboardClassNameMigrator.registerUnmigratedClass("com.melnevo.index.dashboard.EDashboardAccessRight",
				V116EDashboardAccessRightUnmigrated.class);

		// Templates and the shared base are registered so that dashboard-template entries and
		// already converted descriptors deserialize as V116DashboardDescriptorBase and only get
		// their id set.
		dashboardClassNameMigrator.registerIntermediateClass(
				"com.melnevo.index.dashboard.DashboardDescriptorBase",
				V116DashboardDescriptorBase.class);
		dashboardClassNameMigrator.registerIntermediateClass(
				"com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor",
				V116DashboardTemplateDescriptor.class);

		// Permission classes
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				V116GlobalRole.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				V116EGlobalPermission.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				V116EProjectPermission.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				V116RoleBase.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.SubjectRoleAssignments",
				V116SubjectRoleAssignments.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.EBasicPermissionScope",
				V116EBasicPermissionScope.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				V116EBasicRole.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				V116ProjectRole.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ESubjectType",
				V116ESubjectType.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V116;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public Set<String> getInputStoreNames() {
		return Set.of(DASHBOARD_INDEX_NAME, USER_OPTION_INDEX_NAME, DASHBOARD_TEMPLATE_INDEX_NAME,
				PERMISSION_INDEX_NAME, FAVORITES_INDEX_NAME);
	}

	/**
	 * Every store is written under the same name it was read from.
	 */
	@Override
	public Set<String> getOutputStoreNames() {
		return getInputStoreNames();
	}

	/**
	 * Order matters: migrateLastOpenedDashboardOption and migrateDashboardFavorites need the map
	 * returned by the dashboard step, and migratePermissionStore needs the role assignments that
	 * step collects.
	 */
	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		// Dashboard templates
		migrateDashboardDescriptors(inputStoresByName.get(DASHBOARD_TEMPLATE_INDEX_NAME),
				outputStoresByName.get(DASHBOARD_TEMPLATE_INDEX_NAME),
				null);

		// Dashboards
		ListMap<Pair<V116ESubjectType, String>, Pair<String, V116EBasicRole>> roleAssignments = new ListMap<>();
		// Templates were passed a null role map, so roleAssignments is filled only from the
		// dashboards store.
		Map<String, UUID> qualifiedDashboardNameToId = migrateDashboardDescriptors(
				inputStoresByName.get(DASHBOARD_INDEX_NAME),
				outputStoresByName.get(DASHBOARD_INDEX_NAME), roleAssignments);

		// Last used dashboard option
		migrateLastOpenedDashboardOption(inputStoresByName.get(USER_OPTION_INDEX_NAME),
				outputStoresByName.get(USER_OPTION_INDEX_NAME),
				qualifiedDashboardNameToId);

		// Dashboard favorites
		migrateDashboardFavorites(inputStoresByName.get(FAVORITES_INDEX_NAME),
				outputStoresByName.get(FAVORITES_INDEX_NAME),
				qualifiedDashboardNameToId);

		// Permission
		outputStoresByName.put(PERMISSION_INDEX_NAME, inputStoresByName.get(PERMISSION_INDEX_NAME));
		// The output entry was just replaced by the input permission store, so the permission
		// changes are written into that input store itself.
		migratePermissionStore(roleAssignments, outputStoresByName.get(PERMISSION_INDEX_NAME));
	}

	/**
	 * Runs three passes over one permission store. It merges the collected dashboard roles, adds
	 * the Dashboard Creator global role, and strips ADMIN_DASHBOARDS from global roles. It then
	 * rewrites every subject's assignments, giving each subject the new role and OWNER on both
	 * dashboard scopes to former dashboard admins.
	 */
	private void migratePermissionStore(
			ListMap<Pair<V116ESubjectType, String>, Pair<String, V116EBasicRole>> roleAssignments, IStore store)
			throws StorageException {
		// Values are read and written through CompressingStore, as in the dashboards and
		// user-options stores.
		ConvenientStore permissionStore = new ConvenientStore(new CompressingStore(store));

		// Update subject assignments
		insertRoleAssignmentsIntoPermissionStore(roleAssignments, permissionStore);

		// Add dashboard creator role
		V116GlobalRole DASHBOARD_CREATOR = new V116GlobalRole("Dashboard Creator",
				"The project creator role allows creating new projects, analysis profiles, metric threshold configurations and quality reports.",
				V116EGlobalPermission.CREATE_DASHBOARDS, V116EGlobalPermission.CREATE_DASHBOARD_TEMPLATES);
		// Stored under key "GLOBAL_ROLE#Dashboard Creator" before the GLOBAL_ROLE scan below, so
		// the scan reads this role back as well.
		permissionStore.putWithString(createGlobalRoleKey(DASHBOARD_CREATOR.getReadableName()),
				permissionClassNameMigrator.serialize(DASHBOARD_CREATOR));

		// Assign dashboard admins with new global role
		PairList<byte[], byte[]> updatedAssignments = new PairList<>();
		// "Instance Admin" is seeded, so subjects holding that role count as dashboard admins
		// whatever permissions it carries.
		Set<String> dashboardAdminRoles = new HashSet<>(Set.of("Instance Admin"));
		PairList<byte[], byte[]> globalRoles = permissionStore.getEntriesStartingWith("GLOBAL_ROLE");
		List<byte[]> entriesToDelete = new ArrayList<>();
		Set<String> rolesToRemove = new HashSet<>();

		for (Iterator<Pair<byte[], byte[]>> globalRoleIterator = globalRoles.iterator(); globalRoleIterator
				.hasNext();) {
			Pair<byte[], byte[]> globalRolePair = globalRoleIterator.next();
			V116GlobalRole globalRole = (V116GlobalRole) permissionClassNameMigrator
					.deserialize(globalRolePair.getSecond());

			// remove dashboard admin rights from global permissions
			boolean dashboardAdminRole = globalRole.getPermissions().remove(V116EGlobalPermission.ADMIN_DASHBOARDS);
			// remove returns true only when the role carried ADMIN_DASHBOARDS, so only those role
			// names are recorded as admin roles.
			if (dashboardAdminRole) {
				dashboardAdminRoles.add(globalRole.getReadableName());
			}

			// delete if empty
			if (globalRole.getPermissions().isEmpty()) {
				// A role left with no permissions is deleted, and its name is collected so the
				// assignment pass can drop it from every subject.
				entriesToDelete.add(globalRolePair.getFirst());
				rolesToRemove.add(globalRole.getReadableName());
			} else {
				// Otherwise the role is rewritten under its old key without ADMIN_DASHBOARDS.
				updatedAssignments.add(globalRolePair.getFirst(), permissionClassNameMigrator.serialize(globalRole));
			}
		}

		// assign dashboard creator to users/groups with new global role
		PairList<byte[], byte[]> roleAssignmentEntries = permissionStore.getEntriesStartingWith("ROLE_ASSIGNMENTS");
		// This scan runs after insertRoleAssignmentsIntoPermissionStore, so it also covers the
		// assignments that pass just created.
		for (Iterator<Pair<byte[], byte[]>> roleAssignmentIterator = roleAssignmentEntries.iterator(); roleAssignmentIterator
				.hasNext();) {
			Pair<byte[], byte[]> roleAssignmentPair = roleAssignmentIterator.next();
			V116SubjectRoleAssignments roleAssignment = (V116SubjectRoleAssignments) permissionClassNameMigrator
					.deserialize(roleAssignmentPair.getSecond());
			// Every subject with an assignment entry receives the Dashboard Creator role.
			roleAssignment.addGlobalRole(DASHBOARD_CREATOR);
			// For example, global roles {"Instance Admin", "Viewer"} intersect the admin set in
			// {"Instance Admin"}, which is not empty, so the subject gets OWNER on DASHBOARDS and
			// DASHBOARD_TEMPLATES.
			boolean hadDashboardAdminRights = !CollectionUtils
					.intersectionSet(roleAssignment.getGlobalRoleNames(), dashboardAdminRoles).isEmpty();
			if (hadDashboardAdminRights) {
				roleAssignment.addGlobalBasicRole(V116EBasicPermissionScope.DASHBOARDS, V116EBasicRole.OWNER);
				roleAssignment.addGlobalBasicRole(V116EBasicPermissionScope.DASHBOARD_TEMPLATES, V116EBasicRole.OWNER);
			}

			// remove roles that no longer exist
			roleAssignment.getGlobalRoleNames().removeAll(rolesToRemove);
			// The admin check ran before the removal above, so a role deleted for holding only
			// ADMIN_DASHBOARDS still earns its holders the OWNER rights.
			updatedAssignments.add(roleAssignmentPair.getFirst(),
					permissionClassNameMigrator.serialize(roleAssignment));
		}

		// write updated roles assignments back to store
		permissionStore.put(updatedAssignments);
		// Deleted keys are GLOBAL_ROLE keys that went to the delete branch, so none of them is
		// also among the entries just put.
		permissionStore.remove(entriesToDelete);
	}

	/**
	 * Merges the collected per-dashboard roles into the permission store with one batch read and
	 * one batch write. A subject without an existing entry gets a new assignment object.
	 */
	private void insertRoleAssignmentsIntoPermissionStore(
			ListMap<Pair<V116ESubjectType, String>, Pair<String, V116EBasicRole>> roleAssignments,
			ConvenientStore permissionStore) throws StorageException {
		List<Pair<V116ESubjectType, String>> subjects = new ArrayList<>(roleAssignments.getKeys());
		List<String> subjectKeys = CollectionUtils.map(subjects,
				subject -> createRoleAssignmentKey(subject.getFirst(), subject.getSecond()));
		// The returned values line up with subjects by index, which is why the keys were built
		// from a list copy of the ListMap keys.
		List<byte[]> values = permissionStore.getWithStrings(subjectKeys);
		PairList<String, byte[]> updatedAssignments = new PairList<>();
		CollectionUtils.forEachWithException(subjects, values, (subjectObject, valueBytes) -> {
			Pair<V116ESubjectType, String> subject = (Pair<V116ESubjectType, String>) subjectObject;
			byte[] value = (byte[]) valueBytes;
			V116SubjectRoleAssignments roleAssignment;
			// A null value means the subject has no stored assignments yet.
			if (value == null) {
				roleAssignment = new V116SubjectRoleAssignments(subject.getFirst(), subject.getSecond());
			} else {
				roleAssignment = (V116SubjectRoleAssignments) permissionClassNameMigrator.deserialize(value);
			}
			// Each collected pair is added under the DASHBOARDS scope, with the dashboard's UUID
			// string as the instance id.
			for (Pair<String, V116EBasicRole> instanceIdAndRole : roleAssignments.getCollection(subject)) {
				roleAssignment.addBasicRole(V116EBasicPermissionScope.DASHBOARDS, instanceIdAndRole.getFirst(),
						instanceIdAndRole.getSecond());
			}
			updatedAssignments.add(createRoleAssignmentKey(subject.getFirst(), subject.getSecond()),
					permissionClassNameMigrator.serialize(roleAssignment));
		});
		permissionStore.putWithStrings(updatedAssignments);
	}

	/**
	 * For example, "Dashboard Creator" gives the key "GLOBAL_ROLE#Dashboard Creator".
	 */
	private static String createGlobalRoleKey(String roleId) {
		return "GLOBAL_ROLE" + PERMISSION_INDEX_KEY_DELIMITER + roleId;
	}

	/**
	 * Builds "ROLE_ASSIGNMENTS", the subject type's string form and the subject id, joined by "#".
	 */
	private static String createRoleAssignmentKey(V116ESubjectType subjectType, String subjectId) {
		return "ROLE_ASSIGNMENTS" + PERMISSION_INDEX_KEY_DELIMITER + subjectType
				+ PERMISSION_INDEX_KEY_DELIMITER + subjectId;
	}

	/**
	 * Reads every entry of the input store, where keys are qualified dashboard names, and writes
	 * each descriptor to the output store keyed by its new UUID string. It returns the
	 * name-to-UUID map for the later steps. When roleAssignments is given, access entries and
	 * owners of unmigrated descriptors are added to it.
	 */
	private @NonNull Map<String, UUID> migrateDashboardDescriptors(IStore inputStore, IStore outputStore,
			ListMap<Pair<V116ESubjectType, String>, Pair<String, V116EBasicRole>> roleAssignments)
			throws StorageException {
		ConvenientStore unmigratedDashboardStore = new ConvenientStore(new CompressingStore(inputStore));
		Map<String, UUID> qualifiedDashboardNameToId = new HashMap<>();

		// An empty prefix selects all entries of the store.
		PairList<byte[], byte[]> dashboards = unmigratedDashboardStore.getEntriesStartingWith("");
		PairList<String, byte[]> migratedDashboards = new PairList<>();
		for (int i = 0; i < dashboards.size(); i++) {
			String qualifiedDashboardName = StringUtils.bytesToString(dashboards.getFirst(i));
			V116DashboardDescriptorBase dashboardDescriptor = (V116DashboardDescriptorBase) dashboardClassNameMigrator
					.deserialize(dashboards.getSecond(i));

			// Create dashboard id
			UUID id = UUID.nameUUIDFromBytes(qualifiedDashboardName.getBytes(StandardCharsets.UTF_8));
			// A name-based UUID is deterministic, so the same qualified name always gets the same
			// id. This lets the options and favorites steps, and any later run, resolve names to
			// the same ids.
			dashboardDescriptor.id = id;
			qualifiedDashboardNameToId.put(qualifiedDashboardName, id);

			// Only unmigrated descriptors carry access entries. Templates and already converted
			// descriptors keep their class and gain just the id.
			if (dashboardDescriptor instanceof V116DashboardDescriptorUnmigrated dashboard) {
				// Add role assignments
				addRolesForSubjectType(V116ESubjectType.USER, dashboard.userAccessEntries, id, roleAssignments);
				addRolesForSubjectType(V116ESubjectType.GROUP, dashboard.groupAccessEntries, id, roleAssignments);
				addRolesForSubjectType(V116ESubjectType.PROJECT, dashboard.projectAccessEntries, id, roleAssignments);
				// The owner becomes a USER subject with OWNER on this dashboard, in addition to
				// any roles from the access entries.
				roleAssignments.add(new Pair<>(V116ESubjectType.USER, dashboardDescriptor.owner),
						new Pair<>(id.toString(), V116EBasicRole.OWNER));

				// Migrate dashboard descriptor
				dashboardDescriptor = new V116DashboardDescriptorMigrated(dashboard);
			}

			// Write new dashboard descriptor to store
			migratedDashboards.add(id.toString(), dashboardClassNameMigrator.serialize(dashboardDescriptor));
		}
		ConvenientStore migratedDashboardStore = new ConvenientStore(new CompressingStore(outputStore));
		// Written in one batch after all entries are converted.
		migratedDashboardStore.putWithStrings(migratedDashboards);
		return qualifiedDashboardNameToId;
	}

	/**
	 * Records one (dashboard UUID, role) pair per access entry, keyed by subject type and the
	 * entry's user or group name. A null list adds nothing.
	 */
	private static void addRolesForSubjectType(V116ESubjectType subjectType,
			@Nullable ArrayList<V116DashboardAccessEntryUnmigrated> accessEntries, UUID id,
			ListMap<Pair<V116ESubjectType, String>, Pair<String, V116EBasicRole>> roleAssignments) {
		if (accessEntries == null) {
			return;
		}
		for (V116DashboardAccessEntryUnmigrated userAccessEntry : accessEntries) {
			roleAssignments.add(new Pair<>(subjectType, userAccessEntry.userOrGroup),
					new Pair<>(id.toString(), getRoleName(userAccessEntry)));
		}
	}

	private static V116EBasicRole getRoleName(V116DashboardAccessEntryUnmigrated userAccessEntry) {
		// READ_WRITE maps to EDITOR. Any other value, including null, maps to VIEWER.
		return userAccessEntry.accessRight == V116EDashboardAccessRightUnmigrated.READ_WRITE ? V116EBasicRole.EDITOR
				: V116EBasicRole.VIEWER;
	}

	/**
	 * Parses each user-option value as a serialized entity pool and rewrites the mapping string of
	 * every LastDashboardOpenedByUserOption instance in it. The whole pool is then written back
	 * under the unchanged key.
	 */
	private static void migrateLastOpenedDashboardOption(IStore inputStore, IStore outputStore,
			Map<String, UUID> qualifiedDashboardNameToId) throws StorageException {
		ConvenientStore userOptionStore = new ConvenientStore(new CompressingStore(inputStore));
		PairList<byte[], byte[]> userOptions = userOptionStore.getEntriesStartingWith("");
		for (int i = 0; i < userOptions.size(); i++) {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(userOptions.getSecond(i));
				SerializedClass entityPoolClass = entityPool.findClass(
						"com.melnevo.ui.option.LastDashboardOpenedByUserOption");
				for (SerializedObject option : SerializedEntityUtils.findInstancesOf(entityPoolClass, entityPool)) {
					// The field holds the index of a string entity in the pool, which is why it is
					// cast to int and looked up there.
					SerializedStringObject projectDashboardMappingObject = (SerializedStringObject) entityPool
							.getEntity(
									(int) option.getFieldValue("projectDashboardMapping"),
									SerializedStringObject.class);
					String projectDashboardMapping = projectDashboardMappingObject.getValue();
					String migratedProjectDashboardMapping = migrateProjectToDashboardMapping(projectDashboardMapping,
							qualifiedDashboardNameToId);
					// The string object is changed inside the pool, so serializing the root
					// entities below carries the new value.
					projectDashboardMappingObject.setValue(migratedProjectDashboardMapping);
				}
				// Every value is re-serialized, including those without a matching option.
				userOptions.setSecond(i, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
			} catch (IOException e) {
				// Parse and serialize failures abort the whole migration as a StorageException.
				throw new StorageException(e);
			}
		}
		ConvenientStore migratedUserOptionsStore = new ConvenientStore(new CompressingStore(outputStore));
		migratedUserOptionsStore.put(userOptions);
	}

	/**
	 * Replaces each TimestampedInteraction identifier that names a known dashboard with that
	 * dashboard's UUID string. Unknown names are left as they are.
	 */
	private static void migrateDashboardFavorites(IStore inputStore, IStore outputStore,
			Map<String, UUID> qualifiedDashboardNameToId) throws StorageException {
		// This store is used without CompressingStore, unlike the other stores here.
		ConvenientStore dashboardFavoritesStore = new ConvenientStore(inputStore);
		PairList<byte[], byte[]> userToFavorites = dashboardFavoritesStore.getEntriesStartingWith("");
		for (int i = 0; i < userToFavorites.size(); i++) {
			if (Arrays.equals(userToFavorites.getFirst(i), LAST_CHANGE_TIMESTAMP_KEY)) {
				continue;
			}
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(userToFavorites.getSecond(i));
				SerializedClass entityPoolClass = entityPool.findClass(
						"com.melnevo.core.utils.TimestampedInteraction");
				for (SerializedObject option : SerializedEntityUtils.findInstancesOf(entityPoolClass, entityPool)) {
					SerializedStringObject projectDashboardMappingObject = (SerializedStringObject) entityPool
							.getEntity((int) option.getFieldValue("identifier"), SerializedStringObject.class);
					String dashboardName = projectDashboardMappingObject.getValue();
					UUID dashboardId = qualifiedDashboardNameToId.get(dashboardName);
					if (dashboardId != null) {
						projectDashboardMappingObject.setValue(dashboardId.toString());
					}
				}
				userToFavorites.setSecond(i, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
			} catch (IOException e) {
				// The failing key is included in the message to show which user entry could not be
				// parsed.
				throw new StorageException(
						"Failed to migrate key " + StringUtils.bytesToString(userToFavorites.getFirst(i)), e);
			}
		}
		ConvenientStore migratedUserOptionsStore = new ConvenientStore(outputStore);
		migratedUserOptionsStore.put(userToFavorites);
	}

	/**
	 * Rebuilds the mapping with dashboard UUIDs and drops entries without a separator or with an
	 * unknown dashboard. For example, "p1>#>a!,!p2>#>gone", where only a is known, becomes "p1>#>"
	 * followed by a's UUID.
	 */
	private static String migrateProjectToDashboardMapping(String projectDashboardMapping,
			Map<String, UUID> qualifiedDashboardNameToId) {
		String result = "";
		// Null or empty input yields an empty string.
		if (StringUtils.isEmpty(projectDashboardMapping)) {
			return result;
		}
		List<String> rawEntries = StringUtils.splitToList(projectDashboardMapping, ENTRY_SEPARATOR);

		for (String rawEntry : rawEntries) {
			if (!rawEntry.contains(KEY_VALUE_SEPARATOR)) {
				continue;
			}

			// With limit 2, only the first separator splits, so a dashboard name that itself
			// contains ">#>" stays whole.
			String[] keyAndValue = rawEntry.split(KEY_VALUE_SEPARATOR, 2);
			String project = keyAndValue[0];
			String dashboardName = keyAndValue[1];
			UUID dashboardId = qualifiedDashboardNameToId.get(dashboardName);

			// Skip entries that don't correspond to any known dashboard
			if (dashboardId == null) {
				continue;
			}

			// The separator goes only between kept entries, so skipped entries leave no empty
			// slots.
			if (!"".equals(result)) {
				result += ENTRY_SEPARATOR;
			}
			result += project + KEY_VALUE_SEPARATOR + dashboardId;
		}

		return result;
	}
}
