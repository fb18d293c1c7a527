package com.melnevo.index.user;

import java.util.Arrays;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The supported avatar sizes.
 */
@ExportToTypeScript
public enum EAvatarSize {

	/** The original image size. */
	ORIGINAL(-1),

	/** Tiny gravatar. */
	TINY(50),

	/** Small gravatar. */
	SMALL(100),

	/** Medium gravatar. */
	MEDIUM(200),

	/** Large gravatar. */
	LARGE(300);

	/**
	 * Edge length in pixels of the square thumbnail, or -1 for ORIGINAL, which means "not
	 * resized".
	 */
	private final int size;

	/** Maximum size. */
	public static final int MAX_SIZE = CollectionUtils.getLast(Arrays.asList(EAvatarSize.values())).getSize();

	EAvatarSize(int size) {
		this.size = size;
	}

	/**
	 * @return The square image size.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return {@code true} if the size is not equal to {@link EAvatarSize#ORIGINAL}
	 */
	public boolean isThumbnail() {
		// Relies on ORIGINAL being the only constant with a non-positive size.
		return size > 0;
	}
}
