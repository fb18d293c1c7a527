/*
 * Supplies a dependency extractor that ignores all of its inputs and returns no type dependencies
 * for any file.
 */
package com.melnevo.index.dependencies;

import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Dependency extractor that extracts no dependencies.
 */
public class EmptyDependencyExtractor implements IDependencyExtractor {

    /** {@inheritDoc} */
    @Override
    public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
                                                      DependencyExtractionIndexes dependencyExtractionIndexes,
                                                      ITypeLookupEnvironment typeLookupEnvironment,
                                                      DependencyExtractionSettings parameterObject) {
        // The synchronizer copies this result into a new list before appending externally uploaded
        // dependencies, so those are still recorded for files that use this extractor.
        return CollectionUtils.emptyList();
    }

}
