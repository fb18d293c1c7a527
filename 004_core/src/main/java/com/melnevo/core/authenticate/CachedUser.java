package com.melnevo.core.authenticate;

import com.melnevo.core.user.User;

/** Wraps a {@link User} with a validity of up to 60 seconds. */
public class CachedUser {

    /**
     * Unlike the constructor argument, this is seconds; isValid multiplies it by 1000 to compare
     * with millisecond timestamps.
     */
    private static final long CACHE_VALIDITY_SECONDS = 60;

    private final User user;
    private long lastAccessTime;

    public CachedUser(User user) {
        this.user = user;
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Returns whether the cached user is valid, i.e. it has been accessed
     * between now and {@link #CACHE_VALIDITY_SECONDS} ago.
     */
    public boolean isValid() {
        // This is a sliding window: every access call restarts it, so a user fetched at least once
        // a minute never expires.
        return System.currentTimeMillis() - lastAccessTime < CACHE_VALIDITY_SECONDS * 1000;
    }

    /** Returns the user and updates the last access time. */
    public User access() {
        lastAccessTime = System.currentTimeMillis();
        return user;
    }

    /** Returns the username without updating the access time. */
    public String getUsernameWithoutAccess() {
        return user.getUsername();
    }
}
