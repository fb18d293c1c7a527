package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contributor for user/ groups 
 */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	public UserGroupComparisonContributor(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class);

		// Both lists are read in full; the end timestamp and detailed flag given to the
		// constructor are not used here.
		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllUserNames(),
						userGroupIndex.getAllGroupNames());
	}
}
