package org.solmerio.engine.persistence.index.schema;

/**
 * Options of the store of an index, declared in its {@link org.solmerio.engine.persistence.index.Index} annotation.
 */
public enum EStorageOption {

	/** Strings in keys and values are replaced by short abbreviations. */
	ABBREVIATE_STRINGS,

	/** The deltas of analysis steps writing the store are aggregated before they are applied. */
	AGGREGATE_DELTAS,

	/** The store is part of backups. */
	BACKUP,

	/** The store keeps a version per branch and commit. */
	BRANCHED,

	/** The data of each commit is kept separate from that of other commits. */
	COMMIT_ISOLATED,

	/** The values are stored compressed. */
	COMPRESSED,

	/** The store may be mounted into the storage system of another project. */
	CROSS_PROJECT_MOUNTABLE,

	/** The values are stored encrypted. */
	ENCRYPTED,

	/** The store keeps the history of its values. */
	HISTORIZED,

	/** The store is left unchanged when a project is rolled back. */
	NO_ROLLBACK,

	/** The index has no store of its own. */
	VIRTUAL
}
