package com.melnevo.index.migration.v116_dashboards;

/** A global role defining the permissions of user. */
public class V116GlobalRole extends V116RoleBase<V116EGlobalPermission> {

	/**
	 * Fixed so persisted global roles still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public V116GlobalRole(String readableName, String description,
			V116EGlobalPermission... permissions) {
		// The varargs permissions are copied into a new hash set by the base class.
		super(readableName, description, permissions);
	}

}
