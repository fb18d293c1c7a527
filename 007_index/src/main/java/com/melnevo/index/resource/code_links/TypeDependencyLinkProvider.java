/*
 * Links type references in an element to the file that defines the referenced type. It needs the
 * type-dependencies index and reads the dependencies recorded for the element's uniform path. For
 * each referenced type name, it asks the type index for the defining files. It then maps the start
 * offset of every recorded text-region occurrence to the first of those files. In C-preprocessed
 * languages, occurrences that start at an include, include_next or import directive get no link
 * here.
 */
package com.melnevo.index.resource.code_links;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.FormattedTokenElementInfo;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides code links for all type dependencies within the given
 * {@link FormattedTokenElementInfo}.
 */
public class TypeDependencyLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Without this index there are no recorded dependencies, so the method returns before any
		// index is opened.
		if (!projectStorage.hasIndex("type-dependencies")) {
			return;
		}

		TypeIndex typeIndex = projectStorage.openProjectIndex(TypeIndex.class, historyAccessOption);
		TypeDependencyIndex typeDependencyIndex = projectStorage.openProjectIndex(TypeDependencyIndex.class,
				historyAccessOption);
		List<TypeDependencies> typeDependenciesForFile = typeDependencyIndex
				.getTypeDependencies(targetInfo.getUniformPath());

		// A null result means nothing is recorded for this path. An empty list simply skips the
		// loop.
		if (typeDependenciesForFile == null) {
			return;
		}

		for (TypeDependencies dependencyInformation : typeDependenciesForFile) {
			Map<String, List<ElementLocation>> dependencyLocations = dependencyInformation.getDependencyLocations();
			mapTokensToLocations(typeIndex, dependencyLocations, targetInfo);
		}
	}

	private static void mapTokensToLocations(TypeIndex typeIndex,
			Map<String, List<ElementLocation>> dependencyLocations, FormattedTokenElementInfo targetInfo)
			throws StorageException {
		for (Map.Entry<String, List<ElementLocation>> clientToSupplierDependency : dependencyLocations.entrySet()) {
			String dependencyTargetType = clientToSupplierDependency.getKey();
			// Each query carries exactly one type, so get(0) is that type's file list. If the list
			// is empty, no known file defines the type and its occurrences are skipped.
			List<String> dependencyTargetFiles = typeIndex
					.getFilesForTypes(Collections.singletonList(dependencyTargetType)).get(0);
			if (dependencyTargetFiles.isEmpty()) {
				continue;
			}

			// TODO we might want to add all files if there is more than one...
			String uniformPath = dependencyTargetFiles.get(0);
			ElementLocation linkTarget = new ElementLocation(uniformPath);
			List<ElementLocation> dependencySourceLocations = clientToSupplierDependency.getValue();
			for (ElementLocation dependencySourceLocation : dependencySourceLocations) {
				registerLinkFromDependencySourceToTarget(targetInfo, dependencySourceLocation, linkTarget);
			}
		}
	}

	private static void registerLinkFromDependencySourceToTarget(FormattedTokenElementInfo targetInfo,
			ElementLocation dependencySourceLocation, ElementLocation linkTarget) {
		// Only text-region locations carry a raw offset, so any other kind of ElementLocation
		// produces no link.
		if (dependencySourceLocation instanceof TextRegionLocation) {
			int rawStartOffset = ((TextRegionLocation) dependencySourceLocation).getRawStartOffset();

			if (CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(targetInfo.getLanguage())) {
				// Skip dependencies located at include directives, so that no
				// link is registered for them here.
				String rawTextAtOffset = targetInfo.getText().substring(rawStartOffset);
				if (rawTextAtOffset.startsWith("#include") || rawTextAtOffset.startsWith("#include_next")
						|| rawTextAtOffset.startsWith("#import")) {

					return;
				}
			}

			targetInfo.mapTokenToLocation(rawStartOffset, linkTarget);
		}
	}

}
