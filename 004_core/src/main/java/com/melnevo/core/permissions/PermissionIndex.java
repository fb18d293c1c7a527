package com.melnevo.core.permissions;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.IRole;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.permissions.roles.RoleBase;
import com.melnevo.core.user.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that contains permissions on different scopes.
 */
@Index(name = PermissionIndex.INDEX_NAME, options = {
		EStorageOption.BACKUP, EStorageOption.COMPRESSED}, valueClasses = {
		SubjectRoleAssignments.class, GlobalRole.class, ProjectRole.class
})
@IndexWithCache(PermissionCache.class)
public class PermissionIndex extends IndexBase implements IGlobalIndex {

	/** Name of the permission cluster index. */
	public static final String INDEX_NAME = "permissions";

	/** Name of the store lock that guards permission updates */
	private static final String PERMISSION_INDEX_UPDATE_LOCK = "PERMISSION_INDEX_UPDATE_LOCK";

	/**
	 * The synchronized access to the central cache for access permissions.
	 */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor */
	public PermissionIndex(IStore store, SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		super(store);
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/** Returns the role assignments for the given subjects */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(List<? extends ISubject> subjects)
			throws StorageException {

		// Keys are built in the order of the subjects, and the result list keeps that order, so
		// result i belongs to subjects.get(i).
		List<String> roleAssignmentKeys = CollectionUtils.map(subjects,
				PermissionIndexKeyUtils::createRoleAssignmentKey);
		List<byte[]> serializedRoleAssignments = store.getWithStrings(roleAssignmentKeys);

		List<SubjectRoleAssignments> roleAssignments = new ArrayList<>(serializedRoleAssignments.size());
		for (int i = 0; i < serializedRoleAssignments.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(serializedRoleAssignments.get(i));
			// Subjects without a stored entry get an empty assignment rather than null, so the
			// result always has one element per subject.
			if (roleAssignment == null) {
				ISubject subject = subjects.get(i);
				roleAssignment = new SubjectRoleAssignments(subject.getSubjectType(), subject.getSubjectId());
			}
			roleAssignments.add(roleAssignment);
		}
		return roleAssignments;
	}

	/**
	 * Alters the assignment of roles. Forwards to the calls for adding/removing individual roles.
	 *
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, Set, Function, BiConsumer)
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			RoleChange roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentAdder,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentRemover) throws StorageException {

		// Removals run before additions, so a role that is both removed and added for the same
		// subject ends up assigned.
		alterRoleAssignments(transactionalStore, roleChange.removedRoles, roleResolver, roleAssignmentRemover);
		alterRoleAssignments(transactionalStore, roleChange.addedRoles, roleResolver, roleAssignmentAdder);
	}

	/**
	 * Changes a set of role mappings.
	 *
	 * @param roleChange         The roles to change
	 * @param assignmentChanger  The binary function to modify a SubjectRoleAssignments object. First parameter is the
	 *                           object, second is the role to change.
	 * @param transactionalStore The transactional store at hand
	 * @param <T>                The type of the roles to set
	 * @param <V>                The type of the roles to set
	 * @param roleResolver       Function to get the role given the role name
	 * @throws StorageException Storage issues may lead to this
	 * @implNote This method exists to reduce code duplication. It tries to minimize the number of requests to the
	 * storage, as this is costly.
	 * @see PermissionIndex#changeBasicRoleAssignments
	 * @see PermissionIndex#changeProjectRoleAssignments
	 * @see PermissionIndex#changeGlobalBasicRoleAssignments
	 * @see PermissionIndex#changeGlobalProjectRoleAssignments
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			Set<RoleAssignment> roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> assignmentChanger) throws StorageException {

		// Build a map of subject keys to role names
		SetMap<Pair<ESubjectType, String>, String> roleNamesByKey = new SetMap<>();

		// Grouping by subject means each subject's record is read and written once, however many
		// roles change for it; duplicate assignments collapse in the set.
		roleChange
				.forEach(assignment -> roleNamesByKey.add(new Pair<>(assignment.subjectType, assignment.subjectId),
						assignment.roleName));

		// The key order is fixed once here, so the values returned by getWithStrings line up index
		// for index with subjectsOrdered and keys.
		List<Pair<ESubjectType, String>> subjectsOrdered = new ArrayList<>(roleNamesByKey.getKeys());
		List<String> keys = CollectionUtils.map(subjectsOrdered, pair -> PermissionIndexKeyUtils
				.createRoleAssignmentKey(pair.getFirst(), pair.getSecond()));
		ConvenientStore store = new ConvenientStore(transactionalStore);
		List<byte[]> values = store.getWithStrings(keys);

		PairList<String, byte[]> updatedAssignments = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(values.get(i));
			Pair<ESubjectType, String> subjectPair = subjectsOrdered.get(i);
			// A subject with no stored record starts from an empty assignment, so the first role
			// granted to it creates the entry.
			if (roleAssignment == null) {
				roleAssignment = new SubjectRoleAssignments(subjectPair.getFirst(), subjectPair.getSecond());
			}
			for (String roleName : roleNamesByKey.getCollectionOrEmpty(subjectPair)) {
				V resolvedRole = roleResolver.apply(roleName);
				if (resolvedRole == null) {
					// An unknown role name aborts the whole transaction, so none of the changes in
					// this role change are written, not even those for other subjects.
					throw new StorageException("Role doesn't exist: " + roleName);
				}
				assignmentChanger.accept(roleAssignment, resolvedRole);
			}
			updatedAssignments.add(keys.get(i), StorageUtils.serialize(roleAssignment));
		}
		// All changed records are written in one batch after every subject was processed.
		store.putWithStrings(updatedAssignments);
	}

	/** Sets a role change for the project role of the given internal id */
	private void alterProjectRole(IProjectId projectId, RoleChange roleChange) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					RoleSchema schema = getRoleSchema();
					alterRoleAssignments(transactionalStore, roleChange, schema::getProjectRole,
							(roleAssignment, role) -> roleAssignment.addProjectRole(projectId, role),
							(roleAssignment, role) -> roleAssignment.removeProjectRole(projectId, role)
					);
				},
				"Role assignment change for project " + projectId + ": " + roleChange);
	}

	/** Sets a role change for the project role of the given internal id */
	void changeProjectRoleAssignments(IProjectId projectId, RoleChange roleChange) throws StorageException {
		alterProjectRole(projectId, roleChange);
	}

	/** Sets the given subject to be the project admin of the project with the given internal ID */
	void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		// The admin role is granted on the internal id and separately on each public id, each in
		// its own transaction; a failure partway leaves the earlier grants committed.
		alterProjectRole(projectInfo.getInternalId(),
				new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName()));
		for (IProjectId projectId : projectInfo.getPublicIds()) {
			alterProjectRole(projectId, new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName()));
		}
	}

	/** Ensures the given subject is not the project admin of the project with the given internal ID */
	void removeProjectAdmin(User user, ProjectInfo projectInfo) throws StorageException {
		// Only the role assigned directly to the user is removed; admin rights gained through a
		// group or a global project role are left as they are.
		alterProjectRole(projectInfo.getInternalId(), new RoleChange(CollectionUtils.emptySet(),
				
						CollectionUtils.asHashSet(
								new RoleAssignment(ESubjectType.USER, user.getUsername(),
										DefaultProjectRoles.PROJECT_ADMIN.getReadableName()))
				)
		);
		// Null public ids are filtered out and duplicates merged before the role is removed per
		// id.
		var ids = projectInfo.getPublicIds().stream().filter(Objects::nonNull).collect(Collectors.toSet());

		for (IProjectId id : ids) {
			alterProjectRole(id, new RoleChange(CollectionUtils.emptySet(),
							CollectionUtils.asHashSet(
									new RoleAssignment(ESubjectType.USER, user.getUsername(),
											DefaultProjectRoles.PROJECT_ADMIN.getReadableName()))
					)
			);
		}

	}

	/**
	 * Returns a pair list key-value where all values are known role assignments.
	 * 
	 * @throws StorageException
	 */
	private PairList<byte[], byte[]> getAllRoleAssignments() throws StorageException {
		ConvenientStore convenientStore = new ConvenientStore(store);
		String key = PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix();
		// Every subject's assignment is read in one prefix scan, so the cost of callers grows with
		// the number of users and groups.
		PairList<byte[], byte[]> roleAssignments = convenientStore.getEntriesStartingWith(key);
		return roleAssignments;
	}
	/**
	 * Iterates all role assignments (from users and groups). Calls the roleConsumer for each of them.
	 * 
	 * @throws StorageException
	 */
	private void iterateRolesAssignments(Consumer<SubjectRoleAssignments> roleConsumer) throws StorageException {
		PairList<byte[], byte[]> allRoleAssignments = getAllRoleAssignments();
		for (Pair<byte[], byte[]> keyAndSerializedRole : allRoleAssignments) {
			SubjectRoleAssignments assignment = StorageUtils.deserialize(keyAndSerializedRole.getSecond());
			roleConsumer.accept(assignment);
		}
	}

	/**
	 * Collects the role assignments of all subjects, using the given loaders to obtain the instance-specific and the
	 * global role names of each subject.
	 * 
	 * @param instanceRolesLoader returns the role names on the instance, may return <code>null</code>
	 * @param globalRoleLoader    returns the global role names
	 * @throws StorageException
	 */
	private Set<RoleAssignmentWithGlobalInfo> getRoles(Function<SubjectRoleAssignments, Set<String>> instanceRolesLoader,
			Function<SubjectRoleAssignments, Set<String>> globalRoleLoader) throws StorageException {
		Set<RoleAssignmentWithGlobalInfo> assignments = new HashSet<>();
		iterateRolesAssignments(assignment -> {
			Set<String> rolesOnInstance = instanceRolesLoader.apply(assignment);
			Set<String> globalRoles = globalRoleLoader.apply(assignment);

			// Global roles are added before the check for instance roles, so a subject with no
			// roles on the instance still shows its global ones.
			globalRoles.forEach(role -> {
				assignments.add(createRoleAssignment(assignment, role, true));
			});

			// A null result means the subject has no roles on this instance; only its global roles
			// are reported then.
			if (rolesOnInstance == null) {
				return;
			}

			rolesOnInstance.forEach(role -> {
				assignments.add(createRoleAssignment(assignment, role, false));
			});
		});
		return assignments;
	}

	/**
	 * Loads the global roles for the given subject.
	 *
	 * @throws StorageException store failure
	 */
	public Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId)
			throws StorageException {
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(
				store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId)));

		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}
		return roleAssignments.getGlobalRoleNames();
	}

	/**
	 * Loads the names of the project roles the given subject holds globally, i.e. for all projects.
	 *
	 * @throws StorageException store failure
	 */
	public Set<String> getGlobalProjectRoles(ESubjectType subjectType, String subjectId)
			throws StorageException {
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(
				store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId)));

		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}
		return roleAssignments.getGlobalProjectRoles();
	}

	/** Loads all basic role assignments on the instance with the given id. @throws StorageException */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope,
			String instanceId) throws StorageException {
		// Delegates with a single id and returns an empty set when no subject has a role there.
		return getBasicRoles(scope, List.of(instanceId)).getCollectionOrEmpty(instanceId);
	}

	/** Loads all basic role assignments on the given instances. @throws StorageException */
	public SetMap<String, RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope,
			List<String> instanceIds)
			throws StorageException {
		SetMap<String, RoleAssignmentWithGlobalInfo> result = new SetMap<>();

		for (Pair<byte[], byte[]> keyAndSerializedRole : getAllRoleAssignments()) {
			SubjectRoleAssignments keyAndSerializedAssignment = StorageUtils
					.deserialize(keyAndSerializedRole.getSecond());

			Set<String> globalRoles = keyAndSerializedAssignment.getGlobalBasicRoles(scope);
			Map<String, Set<String>> basicRoles = keyAndSerializedAssignment.getBasicRoles(scope);


			// Global roles of a scope apply to every instance, so each one is repeated under every
			// requested instance id, marked as global.
			for (String instanceId : instanceIds) {
				globalRoles.forEach(role -> {
					result.add(instanceId, createRoleAssignment(keyAndSerializedAssignment, role, true));
				});

				Set<String> rolesOnInstance = basicRoles.get(instanceId);
				if (rolesOnInstance == null) {
					continue;
				}
				rolesOnInstance.forEach(role -> {
					result.add(instanceId, createRoleAssignment(keyAndSerializedAssignment, role, false));
				});
			}
		}
		return result;
	}

	/** Creates a role assignment */
	private static RoleAssignmentWithGlobalInfo createRoleAssignment(SubjectRoleAssignments roleAssignment, String role,
			boolean isGlobal) {
		return new RoleAssignmentWithGlobalInfo(roleAssignment.getSubjectType(), roleAssignment.getSubjectId(), role,
				isGlobal);
	}

	/**
	 * Returns all project role assignments (including global project roles) for the given project.
	 *
	 * @throws StorageException store issues
	 */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(IProjectId projectId)
			throws StorageException {
		return getRoles(assignment -> assignment.getProjectRoles().get(projectId),
				SubjectRoleAssignments::getGlobalProjectRoles);
	}

	/** Removes all project roles for a single user */
	public void deleteProjectRolesForUser(String userName)
			throws StorageException {
		deleteProjectRolesForInstance(ESubjectType.USER, userName);
	}

	/** Removes all project roles for a single group */
	public void deleteProjectRolesForGroup(String groupName)
			throws StorageException {
		deleteProjectRolesForInstance(ESubjectType.GROUP, groupName);
	}

	/** Removes all project roles for a single subject */
	private void deleteProjectRolesForInstance(ESubjectType subjectType, String instanceName) throws StorageException {
		for (Pair<byte[], byte[]> keyAndSerializedRole : getAllRoleAssignments()) {
			SubjectRoleAssignments assignment = StorageUtils.deserialize(keyAndSerializedRole.getSecond());

			// All assignments are scanned to find the one matching record; it is matched on both
			// subject type and id, so a user and a group with the same name stay apart.
			if (assignment.getSubjectType() != subjectType || !assignment.getSubjectId().equals(instanceName)) {
				continue;
			}
			Map<IProjectId, Set<String>> projectRoles = assignment.getProjectRoles();
			for (Map.Entry<IProjectId, Set<String>> entry : projectRoles.entrySet()) {
				IProjectId projectId = entry.getKey();
				Set<RoleAssignment> roleAssignments = entry.getValue().stream()
						.map(role -> createRoleAssignment(assignment, role, false)).collect(Collectors.toSet());
				// Each project is changed in its own transaction, so on failure the roles of
				// projects already handled stay removed.
				alterProjectRole(projectId, new RoleChange(CollectionUtils.emptySet(), roleAssignments));
			}
		}
	}

	/** Sets an update to a basic role */
	private void alterBasicRoleAssignments(EBasicPermissionScope permissionScope,
			String objectId, RoleChange roleChange) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					RoleSchema schema = getRoleSchema();
					alterRoleAssignments(transactionalStore, roleChange, schema::getBasicRole,
							(roleAssignment, role) -> roleAssignment
									.addBasicRole(permissionScope, objectId, role),
							(roleAssignment, role) -> roleAssignment
									.removeBasicRole(permissionScope, objectId, role)
					);

				},
				"Role assignment change for instance " + objectId + " in scope " + permissionScope
						+ ": " + roleChange);
	}

	/** Puts an update to a basic role */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope,
			String objectId, RoleChange roleChange) throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId, roleChange);
	}

	/**
	 * Gives every subject that has a role on the source instance the same role on the target instance. Only the
	 * roles on the instance itself are copied, not the global roles of the source scope; the target keeps the roles
	 * it already has.
	 */
	public void copyPermissions(EBasicPermissionScope sourceScope, String sourceInstanceId,
			EBasicPermissionScope targetScope, String targetInstanceId) throws StorageException {
		Set<RoleAssignment> copiedRoles = getBasicRoles(sourceScope, sourceInstanceId).stream()
				.filter(assignment -> !assignment.isGlobal)
				.map(assignment -> new RoleAssignment(assignment.subjectType, assignment.subjectId,
						assignment.roleName))
				.collect(Collectors.toSet());
		if (copiedRoles.isEmpty()) {
			return;
		}
		alterBasicRoleAssignments(targetScope, targetInstanceId,
				new RoleChange(copiedRoles, CollectionUtils.emptySet()));
	}

	/** Sets the given subject as the owner of the given instance */
	void makeOwner(ISubject subject, EBasicPermissionScope permissionScope, String objectId)
			throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId,
				new RoleChange(subject, EBasicRole.OWNER.getReadableName()));
	}

	/** Sets a global role assignment */
	private void alterGlobalRoleAssignments(RoleChange roleChange) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					RoleSchema schema = getRoleSchema();
					// Global roles are removed by readable name, while they are added as resolved
					// role objects.
					alterRoleAssignments(transactionalStore, roleChange, schema::getGlobalRole,
							SubjectRoleAssignments::addGlobalRole,
							(roleAssignment, role) -> roleAssignment
									.removeGlobalRole(role.getReadableName()));
				},
				"Performing role change for global roles: " + roleChange);
	}

	/** Sets a global role assignment */
	void changeGlobalRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalRoleAssignments(roleChange);
	}

	/** Makes the given subject to become an instance admin */
	void makeInstanceAdmin(ISubject subject) throws StorageException {
		alterGlobalRoleAssignments(new RoleChange(subject, DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()));
	}

	/** Change the global project role assignments */
	private void alterGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					RoleSchema schema = getRoleSchema();
					alterRoleAssignments(transactionalStore, roleChange, schema::getProjectRole,
							SubjectRoleAssignments::addGlobalProjectRole,
							SubjectRoleAssignments::removeGlobalProjectRole);
				},
				"Performing global project role change: " + roleChange
		);
	}

	/** Change the global project role assignments */
	void changeGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalProjectRoleAssignments(roleChange);
	}

	/** Assigns an existing global project role to a subject */
	void assignGlobalProjectRole(ISubject subject, String roleName) throws StorageException {
		alterGlobalProjectRoleAssignments(new RoleChange(subject, roleName));
	}

	/** Change the global role assignments for a certain scope */
	private void alterGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		performUpdateTransaction(
				transactionalStore -> {
					RoleSchema schema = getRoleSchema();
					alterRoleAssignments(transactionalStore, roleChange, schema::getBasicRole,
							(roleAssignment, role) -> roleAssignment
									.addGlobalBasicRole(permissionScope, role),
							(roleAssignment, role) -> roleAssignment
									.removeGlobalBasicRole(permissionScope, role));
				},
				"Performing global instance role change for scope " + permissionScope + ": " + roleChange);
	}

	/** Change the global role assignments for a certain scope */
	void changeGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, roleChange);
	}

	/** Assigns an existing role to the given subject */
	void assignGlobalBasicRole(ISubject subject, String roleName, EBasicPermissionScope permissionScope)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, new RoleChange(subject, roleName));
	}

	/**
	 * Loads the {@link RoleSchema} from the store, performs the given modification
	 * <code>roleSchemaChanger</code> on it and saves any differences
	 *
	 * @param transactionalStore  The store at hand
	 * @param roleSchemaChanger   A function that performs the change on the roles.
	 * @throws StorageException Storage issues may lead to this
	 */
	private void updateRoleSchema(ConvenientStore transactionalStore,
			ConsumerWithException<RoleSchema, StorageException> roleSchemaChanger) throws StorageException {

		// The schema is read from the base store rather than the transactional one, so changes
		// made earlier in the same transaction are not seen here.
		RoleSchema roleSchema = getRoleSchema();
		// Names are taken before the change so that names missing afterwards can be recognised as
		// deleted roles; the named default role is left out and so is never written or removed
		// here.
		Set<String> globalRoleNamesCopy = getRoleNamesFrom(roleSchema.getGlobalRoles(),
				"Instance Admin");
		Set<String> projectRoleNamesCopy = getRoleNamesFrom(roleSchema.getProjectRoles(),
				"Project Administrator");
		roleSchemaChanger.accept(roleSchema);

		updateRoles(roleSchema.getGlobalRoles(), globalRoleNamesCopy, "Instance Admin", transactionalStore, PermissionIndexKeyUtils::createGlobalRoleKey);
		updateRoles(roleSchema.getProjectRoles(), projectRoleNamesCopy, "Project Administrator", transactionalStore, PermissionIndexKeyUtils::createProjectRoleKey);
	}

	/**
	 * Returns all role names cached in <code>roles</code>, except for <code>exceptedRoleName</code>
	 */
	private static <T extends RoleBase> Set<String> getRoleNamesFrom(Set<T> roles, String exceptedRoleName) {
		return roles.stream()
					.map(T::getReadableName)
					.filter(roleName -> !roleName.equals(exceptedRoleName))
					.collect(Collectors.toSet());
	}

	/**
	 * Updates all roles contained in <code>roles</code>, except for <code>exceptedRoleName</code>
	 */
	private static <T extends RoleBase> void updateRoles(Set<T> roles, Set<String> roleNamesCopy, String exceptedRoleName,
														 ConvenientStore transactionalStore, Function<String, String> createStorageKey) throws StorageException {
		for (T role : roles) {
			if (role.getReadableName()
					.equals(exceptedRoleName)) {
				continue;
			}

			transactionalStore.putWithString(createStorageKey.apply(role.getReadableName()),
					StorageUtils.serialize(role));

			// Each role still present is struck from the copy, leaving only the names of roles
			// that the change deleted.
			roleNamesCopy.remove(role.getReadableName());
		}

		// Remove deleted roles
		for (String roleName : roleNamesCopy) {
			// Entries of roles no longer in the schema are removed from the store.
			transactionalStore.removeWithString(createStorageKey.apply(roleName));
		}
	}

	/** Overwrites the global role with the readable name <code>oldRoleName</code> with the given <code>role</code>. */
	void setGlobalRole(String oldRoleName, GlobalRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role,
				roleSchema -> roleSchema.setGlobalRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameGlobalRole(oldRoleName, role),
				"Writing new global role: " + role.getReadableName());
	}

	/** Removes a global role with the given name */
	void removeGlobalRole(String roleName) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					// The schema is changed before the assignments, and both happen in one
					// transaction, so a role is never deleted without also being stripped from
					// every subject.
					updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteGlobalRole(roleName));
					updateAllRoleAssignments(transactionalStore,
							roleAssignment -> roleAssignment.removeGlobalRole(roleName));
				},
				"Removing role: " + roleName);
	}

	/** Removes all roles with the given name */
	void removeProjectRole(String roleName) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> {
					updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteProjectRole(roleName));
					updateAllRoleAssignments(transactionalStore,
							roleAssignment -> roleAssignment.deleteProjectRole(roleName));
				},
				"Removing role: " + roleName);
	}

	/** Saves the given global role */
	void setGlobalRole(GlobalRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore,
						roleSchema -> roleSchema.setGlobalRole(null, role)),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Applies the given function in <code>operationOnRoleAssignment</code> to all role assignments, and stores the
	 * modified version.
	 *
	 * @param transactionalStore            The store to use
	 * @param operationOnRoleAssignment     The function to apply to each role assignment
	 * @throws StorageException Storage issues may lead to this
	 */
	private static void updateAllRoleAssignments(ConvenientStore transactionalStore,
			Consumer<SubjectRoleAssignments> operationOnRoleAssignment)
			throws StorageException {
		// Reads go through the transactional store, so schema writes from the same transaction are
		// taken into account.
		PairList<byte[], byte[]> currentAssignments = transactionalStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		PairList<byte[], byte[]> updatedAssignments = new PairList<>(currentAssignments.size());

		for (Pair<byte[], byte[]> keyAndSerializedAssignment : currentAssignments) {
			SubjectRoleAssignments assignment = StorageUtils.deserialize(keyAndSerializedAssignment.getSecond());
			operationOnRoleAssignment.accept(assignment);
			updatedAssignments.add(keyAndSerializedAssignment.getFirst(),
					StorageUtils.serialize(assignment));
		}
		transactionalStore.put(updatedAssignments);
	}

	/** Returns whether the role is given a new, different name */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// An empty or null old name means a new role, and an unchanged name means an edit in
		// place; only a real rename needs every assignment rewritten.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Method to perform an operation that may change roles.
	 *
	 * @param oldRoleName           The old role name before editing. May be empty if the role is new
	 * @param role                  The new role to set
	 * @param roleSchemaUpdater     A function that performs the given schema change
	 * @param roleAssignmentUpdater A function that propagates a change in the given role to all role assignments
	 * @param updateMessage         The update message for the audit log
	 * @throws StorageException Storage issues may lead to this
	 */
	private void setRoleInSchema(String oldRoleName, IRole<?> role,
			ConsumerWithException<RoleSchema, StorageException> roleSchemaUpdater,
			Consumer<SubjectRoleAssignments> roleAssignmentUpdater,
			String updateMessage) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore, roleSchemaUpdater);
			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore, roleAssignmentUpdater);
			}
		}, updateMessage);
	}

	/** Sets the given project role */
	void setProjectRole(String oldRoleName, ProjectRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role, roleSchema -> roleSchema.setProjectRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameProjectRole(oldRoleName, role),
				"Writing new project role: " + role.getReadableName());
	}

	/** Sets the given project role */
	void setProjectRole(ProjectRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore, (roleSchema) -> roleSchema.setProjectRole(null, role)),
				"Writing new project role: " + role.getReadableName());
	}

	/** Returns the {@link RoleSchema} from the store */
	public RoleSchema getRoleSchema() throws StorageException {
		RoleSchema roleSchema = new RoleSchema();

		// The schema is built fresh from the store on every call and is not cached here.
		PairList<byte[], byte[]> currentGlobalRoles = store
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllGlobalRoleKeyPrefix());

		for (Pair<byte[], byte[]> keyAndSerializedGlobalRole : currentGlobalRoles) {
			GlobalRole globalRole = StorageUtils.deserialize(keyAndSerializedGlobalRole.getSecond());
			roleSchema.setGlobalRole(globalRole.getReadableName(), globalRole);
		}

		PairList<byte[], byte[]> currentProjectRoles = store
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllProjectRoleKeyPrefix());

		for (Pair<byte[], byte[]> keyAndSerializedProjectRole : currentProjectRoles) {
			ProjectRole projectRole = StorageUtils.deserialize(keyAndSerializedProjectRole.getSecond());
			roleSchema.setProjectRole(projectRole.getReadableName(), projectRole);
		}

		return roleSchema;
	}

	/**
	 * Performs the given operation in a transaction on the store. The store lock arbitrates between multiple server
	 * instances. After the commit, the change is written to the audit log and the local permission cache is
	 * invalidated before the store lock is released.
	 */
	private void performUpdateTransaction(ConsumerWithException<ConvenientStore, StorageException> transactionalOperation,
			String updateMessage) throws StorageException {
		// The store lock is taken before the JVM monitor on PermissionCache.class, so every caller
		// acquires them in the same order; reversing the order in one place could deadlock against
		// another updater.
		Lock lock = this.store.obtainLock(PERMISSION_INDEX_UPDATE_LOCK);
		TransactionalStore transactionalStore = new TransactionalStore(store);
		lock.lock();
		// The monitor is held across commit, audit log and cache invalidation so that no thread in
		// this process can rebuild the cache from the store between the commit and the
		// invalidation.
		synchronized (PermissionCache.class) {
			try {
				// Every write inside the operation goes to the transactional store; nothing is
				// visible to other readers until commit succeeds, and an exception here skips
				// commit, audit log and invalidation alike.
				transactionalOperation.accept(new ConvenientStore(transactionalStore));
				transactionalStore.commit();
				AuditLogs.permissionUpdate(updateMessage);
				// Invalidation runs only after a successful commit, so the cache is never dropped
				// for a change that was not persisted.
				permissionCacheAccess.invalidate(updateMessage);
			} finally {
				// The lock is released even when the operation or the commit throws, so a failing
				// update does not block later permission changes.
				lock.unlock();
			}
		}
	}

	/**
	 * Takes the group role assignments for the given source group and returns a list of key-value pairs containing the
	 * same assignments but for targetUserGroupName instead.
	 * 
	 * @throws StorageException
	 */
	private static PairList<byte[], byte[]> calculateMovedOrCopiedGroupRoleAssignments(
			ConvenientStore permissionStore, String sourceUserGroupName, String targetUserGroupName,
			boolean deleteOldPermissions) throws StorageException {
		// calculate group role assignments to update with new group id
		PairList<byte[], byte[]> valuesToStore = new PairList<>();
		PairList<byte[], byte[]> groupRoleAssignments = permissionStore.getEntriesStartingWith(
				PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, sourceUserGroupName));
		for (int i = 0; i < groupRoleAssignments.size(); i++) {
			SubjectRoleAssignments subjectRoleAssignments = StorageUtils
					.deserialize(groupRoleAssignments.getSecond(i));
			subjectRoleAssignments.setSubjectId(targetUserGroupName);
			valuesToStore.add(
					StringUtils.stringToBytes(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP,
							targetUserGroupName)),
					StorageUtils.serialize(subjectRoleAssignments));
		}
		// The old entries are removed inside the caller's transaction, before the new ones are
		// put, so a move to the same name still ends with the entry present.
		if (deleteOldPermissions) {
			permissionStore.remove(groupRoleAssignments.extractFirstList());
		}
		return valuesToStore;
	}

	/**
	 * Iterates all user role assignments and calculates the role assignments to set that replace the groupRoleAssigment
	 * for sourceUserGroupName with the same assignment for targetUserGroupName.
	 * 
	 * @throws StorageException
	 */
	private PairList<byte[], byte[]> calculateMovedOrCopiedUserRoleAssignments(String sourceUserGroupName,
			String targetUserGroupName, boolean deleteOldPermissions) throws StorageException {
		// calculate user role assignments to update with new group id
		PairList<byte[], byte[]> valuesToStore = new PairList<>();
		// This reads the base store rather than the transaction, so it sees the state before the
		// current transaction's writes.
		PairList<byte[], byte[]> userRoleAssignments = getAllRoleAssignments();
		for (int i = 0; i < userRoleAssignments.size(); i++) {
			SubjectRoleAssignments subjectRoleAssignments = StorageUtils
					.deserialize(userRoleAssignments.getSecond(i));
			Map<String, Set<String>> groupRoles = subjectRoleAssignments.getBasicRoles(EBasicPermissionScope.GROUPS);
			Set<String> existingRoles = groupRoles.get(sourceUserGroupName);
			if (existingRoles != null) {
				if (deleteOldPermissions) {
					// The entry is dropped only when moving; when copying, both groups keep the
					// same role set object.
					groupRoles.remove(sourceUserGroupName);
				}
				// The target group gets the source's roles, replacing any roles the subject
				// already had on the target group.
				groupRoles.put(targetUserGroupName, existingRoles);
				valuesToStore.add(userRoleAssignments.getFirst(i),
						StorageUtils.serialize(subjectRoleAssignments));
			}
		}
		return valuesToStore;
	}

	/**
	 * Copies all project, global and basic permissions from <code>sourceUserGroupName</code> to
	 * <code>targetUserGroupName</code>. Deletes the permission entries of <code>sourceUserGroupName</code> if
	 * <code>deleteOldPermissions</code> is <code>true</code>, resulting in the permissions being moved instead of
	 * copied.
	 * 
	 * @throws StorageException
	 */
	public void moveOrCopyGroupPermissions(String sourceUserGroupName, String targetUserGroupName,
			boolean deleteOldPermissions) throws StorageException {

		String updateMessage = deleteOldPermissions ? "Moving" : "Copying";
		updateMessage += " permissions from group " + sourceUserGroupName + " to " + targetUserGroupName;

		performUpdateTransaction(
			transactionalStore -> {
				PairList<byte[], byte[]> valuesToStore = calculateMovedOrCopiedGroupRoleAssignments(transactionalStore,
						sourceUserGroupName, targetUserGroupName, deleteOldPermissions);
				// Both group records and the GROUPS-scope roles of every subject are rewritten in
				// the same transaction, so a move is either complete or not applied.
				valuesToStore.addAll(calculateMovedOrCopiedUserRoleAssignments(sourceUserGroupName, targetUserGroupName,
						deleteOldPermissions));

				transactionalStore.put(valuesToStore);
			},
			updateMessage);
	}

	/**
	 * This find all group role assignment entries where the Id of the group role assignment does not match the role
	 * assignment target id.
	 * 
	 * @return List of Pairs, where first is the group id from the entry key, second is the actual role assignment
	 * @throws StorageException
	 */
	public List<Pair<String, SubjectRoleAssignments>> getInconsistentGroupsAndRoleAssignments() throws StorageException {
		PairList<byte[], byte[]> groupRoleAssignments = store.getEntriesStartingWith(PermissionIndexKeyUtils.createGroupRoleAssignmentKey());
		List<Pair<String, SubjectRoleAssignments>> inconsistentGroupsAndRoleAssignments = new ArrayList<>(
				groupRoleAssignments.size());
		for (int i = 0; i < groupRoleAssignments.size(); i++) {
			String key = StringUtils.bytesToString(groupRoleAssignments.getFirst(i));
			String group = StringUtils.stripPrefix(key, PermissionIndexKeyUtils.createGroupRoleAssignmentKey());
			SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(groupRoleAssignments.getSecond(i));
			// A record is inconsistent when the group name in its key differs from the subject id
			// stored inside it.
			if (!group.equals(roleAssignments.getSubjectId())) {
				inconsistentGroupsAndRoleAssignments.add(Pair.createPair(group, roleAssignments));
			}
		}
		return inconsistentGroupsAndRoleAssignments;
	}

	/**
	 * Moves all permissions with same group id as the role assignment to the correct group id.
	 * 
	 * @throws StorageException
	 */
	public String fixInconsistentGroupRoleAssignments() throws StorageException {
		StringBuilder resultMessage = new StringBuilder();
		// The inconsistent records are read once, before any fix, and each one is then corrected
		// in its own transaction.
		for (Pair<String, SubjectRoleAssignments> groupAndRoleAssignments : getInconsistentGroupsAndRoleAssignments()) {
			PairList<byte[], byte[]> valuesToStore = new PairList<>();
			String oldGroup = groupAndRoleAssignments.getSecond().getSubjectId();
			String newGroup = groupAndRoleAssignments.getFirst();
			String updateMessage = "Fixing group permissions from group " + oldGroup + " to group " + newGroup;
			// The key's group name is taken as correct, and the stored subject id is rewritten to
			// match it.
			groupAndRoleAssignments.getSecond().setSubjectId(newGroup);
			valuesToStore.add(
					StringUtils.stringToBytes(
							PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, newGroup)),
					StorageUtils.serialize(groupAndRoleAssignments.getSecond()));

			performUpdateTransaction(transactionalStore -> {
				// Roles that subjects hold on the old group id are moved to the key's group name
				// in the same transaction as the corrected record.
				valuesToStore.addAll(calculateMovedOrCopiedUserRoleAssignments(oldGroup, newGroup, true));
				transactionalStore.put(valuesToStore);
			}, updateMessage);
			resultMessage.append(updateMessage).append("\n");
		}
		return resultMessage.toString();
	}
}
