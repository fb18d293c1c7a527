package com.melnevo.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Interface for extracting element info from source code. */
public interface ITokenElementInfoExtractor {

	/**
	 * Whether the element info can be extracted from the given source file.
	 */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath)
			throws SolmeRioException;

	/** Extracts the element info. */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath)
			throws SolmeRioException;
}
