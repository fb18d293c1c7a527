package com.melnevo.index.precommit;

import java.util.OptionalLong;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An index storing information for each user per project. The information includes when the user uploaded the last
 * pre-commit.
 */
@Index(name = PreCommitUserInfoIndex.INDEX_NAME, valueClasses = Long.class)
public class PreCommitUserInfoIndex extends IndexBase implements IGlobalIndex {

	/** The index name */
	public static final String INDEX_NAME = "user-precommit-timestamp";

	/** Constructor */
	public PreCommitUserInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the last upload for the user in the given project.
	 */
	public OptionalLong getLastUpload(String user, PublicProjectId project) throws StorageException {
		// Returns an empty OptionalLong when no upload was stored for this user and project.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(makeLastUploadKey(user, project)));
	}

	/**
	 * Stores the last upload timestamp for the user in the given project.
	 */
	public void setLastUpload(String user, PublicProjectId project, long timestamp) throws StorageException {
		store.putWithString(makeLastUploadKey(user, project),
				ByteArrayUtils.longToByteArray(timestamp));
	}

	private static String makeLastUploadKey(String user, PublicProjectId project) {
		// Key is "last::" + user + "::" + project; a user name containing "::" could produce the
		// same key as another user and project pair.
		return "last::" + user + "::" + project;
	}
}
