package com.melnevo.service.reports.slides;

import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link ISlideRenderInfo} providing the permissions of a given author.
 */
public class TriggerSlideRenderInfo implements ISlideRenderInfo {

	private final IndexLayer indexLayer;
	private final ServicePermissions permissions;
	private final User user;

	/**
	 * Creates a new trigger slide render info providing permissions for the given author
	 */
	public TriggerSlideRenderInfo(IndexLayer indexLayer, PermissionIndex permissionIndex, User author)
			throws StorageException {
		this.indexLayer = indexLayer;
		this.user = author;
		UserGroupIndex userGroupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		// Permissions are resolved through the global permission cache, shared across projects,
		// rather than a per-project cache.
		SynchronizedCacheAccess<PermissionCache> cacheAccess = indexLayer.getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		// Permissions are computed once at construction for the given author, so later permission
		// changes are not seen by this instance.
		// No project is passed here, so these permissions are not bound to a single project.
		permissions = new ServicePermissions(
				new UserPermissionsProvider(userGroupIndex, permissionIndex, cacheAccess).getUserPermissions(author),
				null, indexLayer.openProjectIndex(), permissionIndex);

	}

	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	@Override
	public User getUser() {
		return user;
	}
}
