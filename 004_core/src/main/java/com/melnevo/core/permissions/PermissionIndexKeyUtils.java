package com.melnevo.core.permissions;

/**
 * Creates the keys of the permission index entries from a given id of a role/user/...
 */
public class PermissionIndexKeyUtils {

	/**
	 * Parts are joined with this delimiter, for example "ROLE_ASSIGNMENTS#USER#alice".
	 */
	private static final String KEY_DELIMITER = "#";

	/**
	 * The different types of entries in the database.
	 */
	private enum EEntryType {
		PROJECT_ROLE,
		GLOBAL_ROLE,
		ROLE_ASSIGNMENTS,
	}

	public static String createRoleAssignmentKey(ISubject subject) {
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// A subject id containing "#" still yields a key, but splitting that key at the delimiter
		// no longer gives back the original parts.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/**
	 * Without a trailing delimiter this prefix matches every key whose text starts with
	 * "ROLE_ASSIGNMENTS".
	 */
	public static String createAllRoleAssignmentKeyPrefix() {
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	public static String createAllProjectRoleKeyPrefix() {
		return EEntryType.PROJECT_ROLE.toString();
	}

	public static String createProjectRoleKey(String roleId) {
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleId;
	}

	public static String createAllGlobalRoleKeyPrefix() {
		return EEntryType.GLOBAL_ROLE.toString();
	}

	public static String createGlobalRoleKey(String roleId) {
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleId;
	}

	/** Key that is prefix of all group roles. */
	public static String createGroupRoleAssignmentKey() {
		// Ends with the delimiter, giving "ROLE_ASSIGNMENTS#GROUP#", so it matches group
		// assignments only and no longer type name.
		return EEntryType.ROLE_ASSIGNMENTS +
				KEY_DELIMITER +
				ESubjectType.GROUP +
				KEY_DELIMITER;
	}

}
