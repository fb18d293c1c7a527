package com.melnevo.core.runtime.impl.analysis.trigger;

/**
 * Constants for the storage descriptions allowed for annotated fields.
 */
public enum EStorageAccessAttribute {

    /** The annotation String name for a BlockStore field for read-only-access. */
    READ_ONLY_INDEX_ATTRIBUTE_NAME,

    /** The annotation String name for a BlockStore field for access to the previous index. */
    READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME,

    /** The annotation String name for a BlockStore field for access to the previous index of all parents. */
    READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME,

    /** The annotation String name for a BlockStore field for read-write-access. */
    READ_WRITE_INDEX_ATTRIBUTE_NAME,

    /**
     *  The annotation String name for a VersionedKeyValueStore field for read-only-access to the branching layer.
     */
    BRANCHING_LAYER_ATTRIBUTE_NAME,

    /** The annotation String name for an IncomingCommitDelta field. */
    DELTA_ATTRIBUTE_NAME,

    /** The Annotation String name for a global ReadOnlyStore field. */
    READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME,

    /** The Annotation String name for a global ReadWriteStore field. */
    READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME,
}
