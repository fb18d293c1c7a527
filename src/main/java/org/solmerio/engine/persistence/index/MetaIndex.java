package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index holding the meta data of a storage system, e.g. its {@link org.solmerio.engine.persistence.index.schema.IndexSchema}.
 * Exists in the global storage system and in each project storage system. Typed entries are stored with Java
 * serialization under the name of their class; string and long values under their key with a distinguishing prefix.
 */
@Index(name = MetaIndex.INDEX_NAME)
public class MetaIndex implements IGlobalIndex, IProjectIndex {

	/** The name of the meta store. */
	public static final String INDEX_NAME = "_meta";

	/** Prefix of the store keys of string values. */
	private static final String STRING_KEY_PREFIX = "string:";

	/** Prefix of the store keys of long values. */
	private static final String LONG_KEY_PREFIX = "long:";

	/** Key of the string value holding the name of the project's default branch. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "default-branch-name";

	/** Key prefix of the external link template for commits of a connector. */
	private static final String COMMIT_LINK_TEMPLATE_KEY_PREFIX = "external-link-template-commit:";

	/** Key prefix of the external link template for commits in merge requests of a connector. */
	private static final String COMMIT_IN_MERGE_REQUEST_LINK_TEMPLATE_KEY_PREFIX = "external-link-template-commit-in-merge-request:";

	/** Marker for values that can be stored in the meta index, one per class. */
	public interface IMetaIndexEntry extends Serializable {
		// marker interface
	}

	/** The underlying store. */
	private final IStore store;

	/** Constructor. */
	public MetaIndex(IStore store) {
		this.store = store;
	}

	/**
	 * Returns the stored entry of the given class or <code>null</code> if there is none. Any serializable class (e.g.
	 * an {@link IMetaIndexEntry}) can be stored.
	 */
	public <T extends Serializable> @Nullable T getValue(Class<T> entryClass) throws StorageException {
		return entryClass.cast(StorageUtils.deserialize(store.get(StringUtils.stringToBytes(entryClass.getName()))));
	}

	/** Stores the entry as the entry of the given class, replacing the previous one. */
	public <T extends Serializable> void setValue(T value, Class<T> entryClass) throws StorageException {
		store.put(StringUtils.stringToBytes(entryClass.getName()), StorageUtils.serialize(value));
	}

	/** Returns the string value stored for the key. */
	public Optional<String> getStringValue(String key) throws StorageException {
		return Optional.ofNullable(StringUtils.bytesToString(store.get(StringUtils.stringToBytes(STRING_KEY_PREFIX + key))));
	}

	/** Stores the string value for the key. */
	public void setStringValue(String key, String value) throws StorageException {
		store.put(StringUtils.stringToBytes(STRING_KEY_PREFIX + key), StringUtils.stringToBytes(value));
	}

	/** Returns the long value stored for the key. */
	public Optional<Long> getLongValue(String key) throws StorageException {
		byte[] value = store.get(StringUtils.stringToBytes(LONG_KEY_PREFIX + key));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ISerializer.forLong().deserialize(value));
	}

	/** Stores the long value for the key. */
	public void setLongValue(String key, long value) throws StorageException {
		store.put(StringUtils.stringToBytes(LONG_KEY_PREFIX + key), ISerializer.forLong().serialize(value));
	}

	/** Returns the name of the project's default branch or <code>null</code> if none was stored yet. */
	public @Nullable String getDefaultBranchName() throws StorageException {
		return getStringValue(DEFAULT_BRANCH_NAME_KEY).orElse(null);
	}

	/** Returns the name of the project's default branch, empty if none was stored yet. */
	public Optional<String> getDefaultBranchNameIfExists() throws StorageException {
		return getStringValue(DEFAULT_BRANCH_NAME_KEY);
	}

	/** Stores the name of the project's default branch. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		setStringValue(DEFAULT_BRANCH_NAME_KEY, defaultBranchName);
	}

	/** Returns the meta key of the external link template for commits of the connector. */
	public static String makeExternalLinkTemplateForCommitKey(String connectorIdentifier) {
		return COMMIT_LINK_TEMPLATE_KEY_PREFIX + connectorIdentifier;
	}

	/** Returns the meta key of the external link template for commits in merge requests of the connector. */
	public static String makeExternalLinkTemplateForCommitInMergeRequestKey(String connectorIdentifier) {
		return COMMIT_IN_MERGE_REQUEST_LINK_TEMPLATE_KEY_PREFIX + connectorIdentifier;
	}

	/** Returns the external link template for commits of the connector, stored as string value. */
	public Optional<String> getExternalLinkTemplateForCommit(String connectorIdentifier) throws StorageException {
		return getStringValue(makeExternalLinkTemplateForCommitKey(connectorIdentifier));
	}

	/** Returns the external link template for commits in merge requests of the connector, stored as string value. */
	public Optional<String> getExternalLinkTemplateForCommitInMergeRequest(String connectorIdentifier)
			throws StorageException {
		return getStringValue(makeExternalLinkTemplateForCommitInMergeRequestKey(connectorIdentifier));
	}

	/** Removes all meta data. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}
}
