package com.melnevo.index.tracking;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.jspecify.annotations.Nullable;

/**
 * An entry of a request to look up a {@link TrackedFinding} on a remote Melnevo instance
 * based on its {@link ElementLocation}, check and message.
 */
public record FindingLookupEntry(String entryId, ElementLocation location, String checkId, @Nullable String message) {
    public FindingLookupEntry(TrackedFinding entry) {
        // The group name serves as the check ID.
        this(entry.getId(), entry.getLocation(), entry.getGroupName(), entry.getMessage());
    }
}
