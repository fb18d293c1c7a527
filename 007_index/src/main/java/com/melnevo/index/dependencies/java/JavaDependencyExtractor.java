package com.melnevo.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * A dependency extractor for Java.
 */
public class JavaDependencyExtractor extends JvmDependencyExtractorBase {

	/** Constructor. */
	public JavaDependencyExtractor() {
		// Java separates package and type name parts with a dot, so only DOT is passed as
		// namespace separator.
		super(ETokenType.DOT);
	}
}
