/*
 * Tracks, per user key, the merge requests a user was involved in, each with a timestamp, by
 * forwarding every call to a recent-interaction index built on the same store. Registering writes
 * the same timestamped entry under each non-empty one of the user's username, email and display
 * name, so a lookup by any of them can find it. Removal deletes the entries for one identifier
 * across all keys. Identifiers are kept in their string form.
 */
package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.merge_request.MergeRequestUser;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

@Index(name = "user-recent-merge-requests", valueClasses = TimestampedInteraction.class, options = EStorageOption.NO_ROLLBACK)
public class UserRecentMergeRequestsIndex implements IProjectIndex, IChangeTrackingIndex {

    /**
     * This class only turns identifiers into strings and spreads one registration over several
     * user keys; everything else happens in the delegate.
     */
    private final UserRecentInteractionIndex delegate;

    public UserRecentMergeRequestsIndex(IStore store) {
        this.delegate = new UserRecentInteractionIndex(store);
    }

    /**
     * Returns the merge requests of the user, most recent first; the identifiers are in the string form of
     * {@link MergeRequestIdentifier#toString()} (read by {@link MergeRequestIdentifier#fromString(String)}).
     */
    public List<TimestampedInteraction> getRecentMergeRequests(User user) throws StorageException {
        return delegate.getRecentRelatedItems(user);
    }

    public void registerMergeRequest(MergeRequestUser mergeRequestUser, MergeRequestIdentifier mergeRequestIdentifier, long timestamp) throws StorageException {
        // Empty fields are skipped, so no entry is ever stored under a blank key.
        if (!StringUtils.isEmpty(mergeRequestUser.username())) {
            delegate.registerItemInteraction(mergeRequestUser.username(), new TimestampedInteraction(timestamp, mergeRequestIdentifier.toString()));
        }
        if (!StringUtils.isEmpty(mergeRequestUser.email())) {
            delegate.registerItemInteraction(mergeRequestUser.email(), new TimestampedInteraction(timestamp, mergeRequestIdentifier.toString()));
        }
        if (!StringUtils.isEmpty(mergeRequestUser.displayName())) {
            delegate.registerItemInteraction(mergeRequestUser.displayName(), new TimestampedInteraction(timestamp, mergeRequestIdentifier.toString()));
        }
    }

    public void removeMergeRequest(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
        // The match is on the identifier's string form, so it finds the entries written by
        // registerMergeRequest from the same toString.
        delegate.removeAllItemInteractions(mergeRequestIdentifier.toString());
    }

    @Override
    public OptionalLong getLastChangeTimestamp() throws StorageException {
        return delegate.getLastChangeTimestamp();
    }
}
