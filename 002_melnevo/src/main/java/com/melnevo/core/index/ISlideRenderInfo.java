package com.melnevo.core.index;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;

/**
 * Information that may be used to render slides.
 */
public interface ISlideRenderInfo {

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/**
	 * The permissions of the user requesting this slide. Slides that aggregate data from different projects must ensure
	 * that the user may view each part of the aggregated result.
	 */
	ServicePermissions getPermissions();

	/** Gets the user currently logged on */
	User getUser();
}
