package org.solmerio.engine.persistence.index;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project index of which several instances exist in a project, each in its own store. The name given when opening
 * the index is the store name; the name in the {@link Index} annotation is only a placeholder.
 */
public interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	/** Separates the prefix from the base name in names created by {@link #createIndexName(String, String)}. */
	String NAME_SEPARATOR = "-";

	/**
	 * Returns the name of the index instance with the given prefix (e.g. a connector id) and base name (usually the
	 * placeholder name of the {@link Index} annotation): the prefix, {@link #NAME_SEPARATOR} and the base name.
	 */
	static String createIndexName(String prefix, String baseName) {
		return prefix + NAME_SEPARATOR + baseName;
	}

	/** Returns the prefix of a name created by {@link #createIndexName(String, String)} with the given base name. */
	static String getPrefixFromIndexName(String indexName, String baseName) {
		return StringUtils.stripSuffix(indexName, NAME_SEPARATOR + baseName);
	}

	/** Sets the store name of this index instance; called right after construction. */
	void setName(String name);

	/** Returns the store name of this index instance. */
	@Override
	String getName();
}
