package com.melnevo.index.migration.v116_dashboards;

import java.util.Set;

/**
 * A project role defining the permissions of user on a project.
 */
public class V116ProjectRole extends V116RoleBase<V116EProjectPermission> {

	/**
	 * Fixed so persisted project roles still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public V116ProjectRole(String readableName, String description,
			Set<V116EProjectPermission> permissions) {
		// The given set is stored as it is, not copied, so later changes to it through
		// removePermission also reach the caller's set.
		super(readableName, description, permissions);
	}

}
