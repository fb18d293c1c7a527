package com.melnevo.index.external.input.info;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Implemented by import infos whose results must be moved to the current line layout of an element
 * before use.
 */
@IndexValueClass(containedInBackup = true)
public interface ILineAdjustable {

	/**
	 * Handles loading and the adjustment of line information and content from the given file.
	 *
	 * @param tokenElementLineInfo A {@link TokenElementLineInfo} of the current element's content.
	 * @param uniformPath          The uniform path of the current element.
	 */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementLineInfo tokenElementLineInfo, String uniformPath);
}
