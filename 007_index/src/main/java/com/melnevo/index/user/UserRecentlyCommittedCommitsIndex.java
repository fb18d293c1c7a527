package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Marked NO_ROLLBACK, so stored entries are kept if the project is rolled back.
 */
@Index(name = UserRecentlyCommittedCommitsIndex.INDEX_NAME, valueClasses = TimestampedInteraction.class, options = EStorageOption.NO_ROLLBACK)
/** Index to store recently committed commits per user */
public class UserRecentlyCommittedCommitsIndex implements IProjectIndex, IChangeTrackingIndex {

	public static final String INDEX_NAME = "user-recent-commits";
	private final UserRecentInteractionIndex delegate;

	public UserRecentlyCommittedCommitsIndex(IStore store) {
		delegate = new UserRecentInteractionIndex(store);
	}

	/**
	 * Entries come back for the user passed in; register them under that user's username so they
	 * can be found here. The identifiers are in the service call format of the commits (read by
	 * {@link CommitDescriptor#fromServiceCallFormat(String)}).
	 */
	public List<TimestampedInteraction> getRecentCommits(User user) throws StorageException {
		return delegate.getRecentRelatedItems(user);
	}

	/**
	 * The interaction time is the commit's own timestamp, not the time of registration.
	 */
	public void registerCommit(String userName, CommitDescriptor commit) throws StorageException {
		delegate.registerItemInteraction(userName, new TimestampedInteraction(commit.getTimestamp(), commit.toServiceCallFormat()));
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}
}
