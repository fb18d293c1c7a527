package com.melnevo.index.external.update;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.precommit.PreCommitRequestChangePersister;
import com.melnevo.index.reviews.ElementReviewChangePersister;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Defines the different types of external uploads and the associated meta data for each type.
 */
public enum EExternalUploadType {

    /**
     * Constants pair a revision prefix, a connector ID, whether the upload touches code, and the
     * persister class handling it.
     */
    ARCHITECTURE("Architecture Analysis", "architecture-uploads", false, ExternalArchitectureUploadChangePersister.class),
    EXTERNAL_ANALYSIS("EA", "external-analysis-uploads", false, ExternalAnalysisResultsChangePersister.class),
    ELEMENT_REVIEW("code-review", "review-uploads", false, ElementReviewChangePersister.class),
    FINDING_EXCLUSION("finding-blacklisting", "finding-flagging-uploads", false, FindingBlacklistChangePersister.class),
    /**
     * PRE_COMMIT is the only code upload, so it is the only connector ID left out of
     * NON_CODE_CONNECTOR_IDS.
     */
    PRE_COMMIT("pre-commit", "precommit-uploads", true, PreCommitRequestChangePersister.class);

    /**
     * The connector IDs that are not related to a code upload (i.e. all those that have {@link #isCodeUpload} equal
     * to {@code false}).
     */
    public static final Set<String> NON_CODE_CONNECTOR_IDS = Arrays.stream(EExternalUploadType.values())
            .filter(Predicate.not(EExternalUploadType::isCodeUpload))
            .map(EExternalUploadType::getConnectorId)
            .collect(Collectors.toUnmodifiableSet());

    private final String revisionPrefix;
    private final String connectorId;
    private final boolean isCodeUpload;
    private final Class<? extends AnalysisStepBase> changePersisterClass;

    EExternalUploadType(String revisionPrefix, String connectorId, boolean isCodeUpload,
            Class<? extends AnalysisStepBase> changePersisterClass) {
        this.revisionPrefix = revisionPrefix;
        this.connectorId = connectorId;
        this.isCodeUpload = isCodeUpload;
        this.changePersisterClass = changePersisterClass;
    }

    /** The name of the 'revision' shown for an upload of this type at the given commit. */
    public String getRevisionName(CommitDescriptor analysisCommit) {
        // For example, prefix "EA" and a commit whose string form is "main:100" give
        // "EA:main:100".
        return "%s:%s".formatted(revisionPrefix, analysisCommit);
    }

    /** The ID of the connector associated with this upload type. */
    public String getConnectorId() {
        return connectorId;
    }

    /** Whether uploads of this type change the contents of the code index. */
    public boolean isCodeUpload() {
        return isCodeUpload;
    }

    /** Returns the class that implements the change persister for this type. */
    public Class<? extends AnalysisStepBase> getChangePersisterClass() {
        return changePersisterClass;
    }
}
