/*
 * Keeps a file's external dependency info in the index and turns it into a dependency analysis
 * result. Because it implements IContentAdjustable, the base createAdjustedAnalysisResult sends it
 * the file's current token content. The dependency info is then run through an adjuster made for
 * that text, and the adjusted copy becomes the result.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows storing dependency info within the index. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo>
		implements IContentAdjustable {

	private static final long serialVersionUID = 1L;

	/**
	 * One constant names both the serialized field and the creator parameter, so the JSON written
	 * and the JSON read back match.
	 */
	private static final String DEPENDENCY_INFO_PROPERTY = "dependencyInfo";

	@JsonProperty(DEPENDENCY_INFO_PROPERTY)
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * Jackson builds instances through this constructor and fills the uniform path from the base
	 * class's shared property name.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoDependencyInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(DEPENDENCY_INFO_PROPERTY) ExternalDependencyInfo dependencyInfo) {
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	/**
	 * The base class checks that content is non-null before delegating here, so content.getText()
	 * cannot fail on a missing content object.
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {

		// A new adjuster is produced for each call from the file's current text. The stored
		// dependency info is passed to it, and the field itself is not reassigned.
		IDependencyAdjuster dependencyAdjuster = dependencyAdjusterFactory.produce(content.getText());
		return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.adjust(dependencyInfo));
	}
}
