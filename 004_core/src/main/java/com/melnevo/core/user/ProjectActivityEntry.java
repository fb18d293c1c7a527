package com.melnevo.core.user;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * A snapshot of the number of active contributors (committers) for a specific project at a given point in time.
 *
 * @param project          the project for which these counts were computed
 * @param timestamp        the timestamp of this snapshot
 * @param committerCount   number of committers
 * @param activeUserCount  number of active users
 */
public record ProjectActivityEntry(PublicProjectId project, long timestamp, int committerCount, int activeUserCount) {
}
