package com.melnevo.index.external.input.info;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Implemented by import infos whose results must be adjusted to the current content of an element
 * before use.
 */
@IndexValueClass(containedInBackup = true)
public interface IContentAdjustable {
	/**
	 * Handles loading and the adjustment of content from the given file.
	 *
	 * @param tokenElementInfo        A {@link BasicTokenElementInfo} of the current element's content.
	 * @param uniformPath             The uniform path of the current element.
	 * @param findingAdjusterFactory  A factory that may be used to create the finding adjuster that is suitable for the
	 *                                current element.
	 * @param dependencyAdjusterFactory A factory that may be used to create the dependency adjuster that is suitable for the
	 *                                current element.
	 */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo tokenElementInfo, String uniformPath,
														   ExternalAnalysisImportInfo.IFindingAdjuster.IFactory findingAdjusterFactory,
														   ExternalAnalysisImportInfo.IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException;
}
