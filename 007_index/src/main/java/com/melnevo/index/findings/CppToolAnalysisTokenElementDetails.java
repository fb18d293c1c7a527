package com.melnevo.index.findings;

import com.google.common.collect.Lists;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A collection of the relevant token element details per uniform path to analyze the uniform path using an analysis tool:
 * the include path detail, the initial macro definitions detail and the target triple detail.
 */
public record CppToolAnalysisTokenElementDetails(Map<String, IncludePathDetail> includePathDetails,
												 Map<String, InitialMacroDefinitionsDetail> initialMacroDefinitionsDetails,
												 Map<String, TargetTripleElementDetail> targetTripleDetails) {


	/**
	 * Obtains the token element for the given {@code allBasicTokenElements} and loads
	 * the relevant details from the {@code tokenElementIndex}.
	 */
	public static CppToolAnalysisTokenElementDetails loadDetailsForBasicTokenElements(
			Collection<BasicTokenElementInfo> allBasicTokenElements, TokenElementIndex tokenElementIndex)
			throws StorageException {
		// Starts with empty mutable maps that addInfoFromElement fills. The record holds them by
		// reference, so the maps stay mutable after construction.
		CppToolAnalysisTokenElementDetails details =
				new CppToolAnalysisTokenElementDetails(new HashMap<>(), new HashMap<>(), new HashMap<>());

		// Batch-load TokenElementInfo and add it to the HashMap
		List<String> allUniformPaths =
				allBasicTokenElements.stream().map(BasicTokenElementInfo::getUniformPath).toList();
		// Paths are queried in batches of 500 per index call. An empty input makes no call.
		for (List<String> pathsPartition : Lists.partition(allUniformPaths, 500)) {
			List<TokenElementInfo> basicTokenElementInfo = tokenElementIndex.getTokenElements(pathsPartition);
			// Paths unknown to the index come back as null entries and are dropped here. This
			// needs the returned list to be mutable.
			basicTokenElementInfo.removeIf(Objects::isNull);

			for (TokenElementInfo element : basicTokenElementInfo) {
				details.addInfoFromElement(element);
			}
		}
		return details;
	}

	public static CppToolAnalysisTokenElementDetails extractFromTokenElements(
			Collection<TokenElementInfo> allTokenElements) {
		// No batching here, because the token elements are already loaded.
		CppToolAnalysisTokenElementDetails details =
				new CppToolAnalysisTokenElementDetails(new HashMap<>(), new HashMap<>(), new HashMap<>());

		for (TokenElementInfo element : allTokenElements) {
			details.addInfoFromElement(element);
		}
		return details;
	}

	public static CppToolAnalysisTokenElementDetails extractFromTokenElement(TokenElementInfo element) {
		CppToolAnalysisTokenElementDetails details =
				new CppToolAnalysisTokenElementDetails(new HashMap<>(), new HashMap<>(), new HashMap<>());
		details.addInfoFromElement(element);
		return details;
	}

	/**
	 * Only the first detail of each type is kept. A later element with the same uniform path
	 * overwrites the earlier entries. An element without a given detail leaves that map untouched.
	 */
	private void addInfoFromElement(TokenElementInfo element) {
		Optional<IncludePathDetail> includePathDetail = CppIncludeHandler.getIncludePathDetail(element);
		if (includePathDetail.isPresent()) {
			includePathDetails.put(element.getUniformPath(), includePathDetail.get());
		}

		Optional<InitialMacroDefinitionsDetail> initialMacroDefinitionsDetail =
				element.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);
		if (initialMacroDefinitionsDetail.isPresent()) {
			initialMacroDefinitionsDetails.put(element.getUniformPath(), initialMacroDefinitionsDetail.get());
		}

		Optional<TargetTripleElementDetail> targetTripleElementDetail =
				element.getFirstDetailOfType(TargetTripleElementDetail.class);
		if (targetTripleElementDetail.isPresent()) {
			targetTripleDetails.put(element.getUniformPath(), targetTripleElementDetail.get());
		}
	}

	/**
	 * Obtain the include path detail for the given uniform path or null if no
	 * detail has been given.
	 */
	public @Nullable IncludePathDetail getIncludePathDetail(String uniformPath) {
		// Returns null when no element with this path carried the detail.
		return includePathDetails.get(uniformPath);
	}

	/**
	 * Obtain the initial macro definitions detail for the given uniform path or
	 * null if no detail has been given.
	 */
	public @Nullable InitialMacroDefinitionsDetail getInitialMacroDefinitionsDetail(String uniformPath) {
		return initialMacroDefinitionsDetails.get(uniformPath);
	}

	/**
	 * Returns null when no target triple detail was found for this path. determineCompilerCommands
	 * then adds no target.
	 */
	public @Nullable TargetTripleElementDetail getTargetTripleDetail(String uniformPath) {
		return targetTripleDetails.get(uniformPath);
	}
}
