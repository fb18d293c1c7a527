/*
 * Carries external dependency info for one uniform path and, as an IContentAdjustable, is adjusted
 * against the file content before it becomes a result. The base createAdjustedAnalysisResult
 * checks that content is non-null and then calls the override here. That override builds a
 * dependency adjuster from the content text and wraps the adjusted info in
 * ExternalAnalysisResultDependencyInfo, while createAnalysisResult wraps the info unchanged.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores the {@link ExternalDependencyInfo} for a given uniform path.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo> implements IContentAdjustable {

    private static final long serialVersionUID = 1L;
    private static final String DEPENDENCY_INFO_PROPERTY = "dependencyInfo";
    /**
     * The dependency info for the given uniform path.
     */
    @JsonProperty(DEPENDENCY_INFO_PROPERTY)
    private final ExternalDependencyInfo dependencyInfo;

    /**
     * The dependency info is stored as given, not copied.
     */
    @JsonCreator
    public ExternalAnalysisImportInfoDependencyInfo(
            @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
            @JsonProperty(DEPENDENCY_INFO_PROPERTY) ExternalDependencyInfo dependencyInfo) {
        super(uniformPath);
        this.dependencyInfo = dependencyInfo;
    }

    @Override
    public ExternalDependencyInfo getData() {
        return dependencyInfo;
    }

    /**
     * Skips adjustment. The base adjusted path does not reach this for this class, because its
     * content-adjustable branch is taken first.
     */
    @Override
    public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
        return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
    }

    /**
     * Only the content and the dependency factory are used here; the uniform path, code scope name
     * and findings factory are part of the signature shared by content-adjustable types.
     */
    @Override
    public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath, CodeScopeName codeScopeName, ExternalAnalysisImportInfo.IFindingAdjuster.IFactory findingsAdjusterFactory, ExternalAnalysisImportInfo.IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
        ExternalAnalysisImportInfo.IDependencyAdjuster dependencyAdjuster = dependencyAdjusterFactory.produce(content.getText());
        // Any SolmeRioException from the adjuster propagates to the caller of the base
        // createAdjustedAnalysisResult.
        return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.adjust(dependencyInfo));
    }

    @Override
    public EExternalAnalysisImportInfoType getImportInfoType() {
        return EExternalAnalysisImportInfoType.DEPENDENCY_INFO;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof ExternalAnalysisImportInfoDependencyInfo that
                && super.equals(that) && Objects.equals(dependencyInfo, that.dependencyInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dependencyInfo);
    }

}
