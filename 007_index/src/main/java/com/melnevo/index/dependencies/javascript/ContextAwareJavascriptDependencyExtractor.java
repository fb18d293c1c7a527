package com.melnevo.index.dependencies.javascript;

import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts dependencies (in the Melnevo naming scheme) from a specific kind of import/require statement
 * This uses a context object {@link JavascriptDependencyExtractor} for cross-extractor information and functionality
 */
public abstract class ContextAwareJavascriptDependencyExtractor {
	/**
	 * Shared context that owns path mappings, type lookup and the resolve methods used by every
	 * concrete extractor.
	 */
	protected final JavascriptDependencyExtractor extractorContext;

	/**
	 * The context must be the extractor currently processing the file, since resolution depends on
	 * its uniform path and path mappings.
	 */
	protected ContextAwareJavascriptDependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		this.extractorContext = extractorContext;
	}

	/**
	 * Extracts dependencies from the {@link TokenElementInfo}.
	 *
	 * @param tokenElementInfo The {@link TokenElementInfo} to analyze.
	 * @return A map of dependencies and their locations in the analyzed file. The keys are the Melnevo type names of the dependencies.
	 */
	protected abstract ListMap<String, ElementLocation> getDependenciesLocations(TokenElementInfo tokenElementInfo);
}
