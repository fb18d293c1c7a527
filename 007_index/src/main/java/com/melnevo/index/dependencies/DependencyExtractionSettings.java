/*
 * Immutable set of boolean flags that control dependency extraction, set once through the
 * constructor.
 */
package com.melnevo.index.dependencies;

/** Bundles the settings required for dependency extraction. */
public class DependencyExtractionSettings {
	public final boolean includeThirdPartyDependencies;
	public final boolean includeIntermediaryTypesInCallChain;
	public final boolean performCaseSensitiveHeaderResolution;

	public final boolean findCppDependenciesInExcludedCode;

	/**
	 * All four parameters are booleans, so swapping two arguments still compiles; callers must
	 * keep this exact order.
	 */
	public DependencyExtractionSettings(
			boolean includeThirdPartyDependencies, boolean includeIntermediaryTypesInCallChain,
			boolean performCaseSensitiveHeaderResolution, boolean findCppDependenciesInExcludedCode
	) {
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		this.includeIntermediaryTypesInCallChain = includeIntermediaryTypesInCallChain;
		this.performCaseSensitiveHeaderResolution = performCaseSensitiveHeaderResolution;
		this.findCppDependenciesInExcludedCode = findCppDependenciesInExcludedCode;
	}
}
