package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds a list of projects, which an individual user has viewed recently.
 */
@Index(name = UserRecentlyViewedProjectsIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = TimestampedInteraction.class)
public class UserRecentlyViewedProjectsIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "user-recently-viewed-projects";

	private final UserRecentInteractionIndex delegate;

	public UserRecentlyViewedProjectsIndex(IStore store) {
		this.delegate = new UserRecentInteractionIndex(store);
	}

	/**
	 * Registers that the user viewed the project with given id
	 *
	 * @param userName  The username
	 * @param projectId The id of the project
	 */
	public void registerProjectViewed(String userName, PublicProjectId projectId) throws StorageException {
		// The toString form must round-trip through PublicProjectId.of when reading.
		delegate.registerItemInteraction(userName, projectId.toString());
	}

	/**
	 * Returns the list of recently viewed project ids for the given username.
	 *
	 * @param userName The user.
	 * @return A list of project ids.
	 */
	public List<PublicProjectId> getRecentProjectIds(String userName) throws StorageException {
		return PublicProjectId.of(delegate.getRecentItems(userName));
	}

}
