package com.melnevo.index.migration.v116_dashboards;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A dashboard access entry that is resolved to the given user.
 */
public class V116UserResolvedDashboardAccessEntryUnmigrated extends V116DashboardAccessEntryUnmigrated {

	/**
	 * Fixed so stored resolved entries keep deserializing; the resolvedUser field is part of the
	 * serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/** The resolved user. */
	private @Nullable V116User resolvedUser;
}
