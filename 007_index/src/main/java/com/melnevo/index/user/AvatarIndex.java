package com.melnevo.index.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores avatar files in a specific index. Keys consist of the username and a secondary part, joined by "|".
 */
@Index(name = AvatarIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = byte[].class)
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "avatars";

	/**
	 * Stored under the same "username|secondary" scheme as sized images, so the key is
	 * "username|default-image". A size constant with this exact name would collide with it.
	 */
	private static final String DEFAULT_AVATAR_KEY = "default-image";

	/**
	 * Neither part is escaped, so a username containing "|" can produce the same key as a
	 * different username and secondary part.
	 */
	private static final String SEPARATOR = "|";

	/** Constructor. */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/**
	 * @param username the username of the avatar's owner
	 * @param size     the desired avatar size
	 * @return the avatar binary on the provided size or {@code null}
	 */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {
		String key = getKey(username, size);
		return store.getWithString(key);
	}

	/**
	 * The enum constant name forms the key, e.g. "alice|SMALL". Renaming a constant orphans images
	 * already stored under the old name.
	 */
	private static String getKey(String username, EAvatarSize size) {
		return getKey(username, size.name());
	}

	private static String getKey(String username, String secondaryPart) {
		return username + SEPARATOR + secondaryPart;
	}

	/**
	 * @param username the username of the avatar's owner
	 * @param size     the desired avatar size
	 * @param image    the image binary
	 */
	public void putImage(String username, EAvatarSize size, byte[] image) throws StorageException {
		String key = getKey(username, size);
		store.putWithString(key, image);
	}

	/**
	 * @param username the username of the image's owner
	 * @param image    the image binary
	 */
	public void putDefaultImage(String username, byte[] image) throws StorageException {
		// Overwrites any previous default image for this user; there is no separate existence
		// check.
		store.putWithString(getKey(username, DEFAULT_AVATAR_KEY), image);
	}

	/**
	 * @param username the username of the image's owner
	 * @return the default image binary or {@code null}
	 */
	public byte[] getDefaultImage(String username) throws StorageException {
		return store.getWithString(getKey(username, DEFAULT_AVATAR_KEY));
	}

}
