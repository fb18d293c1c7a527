/*
 * Global Artifactory archive content index: compressed, without rollback and with String values.
 * It passes the store to its base class, which supplies all behavior.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The name is a fixed constant, unlike ArtifactoryArchiveIndex, whose name is built per
 * connection, so every connection shares this one index.
 */
@Index(name = ArtifactoryGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { String.class })
public class ArtifactoryGlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

    public static final String INDEX_NAME = "artifactory-global-archive-content";

    public ArtifactoryGlobalArchiveContentIndex(IStore store) {
        super(store);
    }
}
