package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * A {@link User} instance with additional information about the user's last activity.
 */
@NoIndexValueClass
public class UserWithActivity extends User {

	private static final long serialVersionUID = 1L;
	private static final String LAST_ACTIVITY = "lastActivity";

	/** Timestamp for users last activity. 0 = no activity detected. */
	@JsonProperty(LAST_ACTIVITY)
	private final long lastActivity;

	/**
	 * 0 should be used when no activity is known, as getAllUsers and doGetUser do.
	 */
	public UserWithActivity(User user, long lastActivity) {
		super(user);
		this.lastActivity = lastActivity;
	}

	@JsonProperty("groupIds")
	@Override
	public Set<String> getGroupIds() {
		// Returns a sorted copy, so the serialized group ids come out in a stable order and
		// callers cannot change the user's set.
		return new TreeSet<>(super.getGroupIds());
	}


	public long getLastActivity() {
		return lastActivity;
	}

}
