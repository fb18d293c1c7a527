package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Serialized user record as stored before the migration, referenced by resolved access entries.
 */
public class V116User implements Serializable {

	/**
	 * Fixed so persisted users still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** a unique username. */
	public String username;

	/** first name of the user. */
	public String firstName;

	/** last name of the user. */
	public String lastName;

	/** the email address of the user. */
	public String emailAddress;

	/** The hash of the email-address used to identify gravatar profile pictures. */
	public @Nullable String gravatarHash;

	/**
	 * If use gravatar is true, a gravatar picture is used to represent the user. If
	 * set to false the default picture is used instead.
	 */
	public boolean useGravatar;

	/** The aliases of the user. */
	public List<String> aliases;

	/**
	 * The authenticator that maintains this user.
	 */
	public @Nullable String authenticator;

}
