/*
 * Finds the findings for a path by reading the token elements stored below it and parsing each
 * element's text as JSON that names a linked file. Each linked file is resolved through the path
 * lookup index, and the tracked findings stored at the resolved paths are returned. A finding with
 * sibling locations is kept only if one of its siblings lies in the resolved path set. The other
 * retriever behaviour comes from CodeFindingsRetriever.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Retriever that loads the findings of the files referenced by the link elements stored below a path.
 */
public class NonCodeBinarySizeElementFindingsRetriever extends CodeFindingsRetriever {
	
	private final static Logger LOGGER = LogManager.getLogger();

	/** Creates a new retriever for the given storage system. */
	public static NonCodeBinarySizeElementFindingsRetriever create(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return new NonCodeBinarySizeElementFindingsRetriever(projectStorageSystem);
	}

	private NonCodeBinarySizeElementFindingsRetriever(ProjectStorageSystem projectStorageSystem) {
		super(projectStorageSystem);
	}

	@Override public List<TrackedFinding> getFindings(@NonNull String uniformPath, @NonNull CommitDescriptor commit) throws StorageException {
		// One history option pins the content, path lookup and tracked findings indexes to the
		// same commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TokenElementIndex tokenElementIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption, projectStorageSystem);
		PathLookupIndex pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccessOption);
		Set<UniformPath> paths = lookupRelevantPathsFromElements(uniformPath, tokenElementIndex, pathLookupIndex);

		// If no link resolves, the result is empty and the tracked findings index is never opened.
		if (paths.isEmpty()) {
			return new ArrayList<>();
		}
		TrackedFindingsIndex trackedFindingIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		// Entries that are null are dropped before flattening, and the sibling filter removes
		// findings whose siblings all lie outside the resolved paths.
		return trackedFindingIndex.getFindings(new ArrayList<>(paths))
				.stream()
				.filter(Objects::nonNull)
				.flatMap(List::stream)
				.filter(finding -> finding.getSiblingLocations().isEmpty() ||
				finding.getSiblingLocations().stream().anyMatch(element -> paths.contains(UniformPathCompatibilityUtil.convert(element.getUniformPath()))))
				.toList();
	}

	private static @NonNull Set<UniformPath> lookupRelevantPathsFromElements(String uniformPath, TokenElementIndex tokenElementIndex, PathLookupIndex pathLookupIndex)
			throws StorageException {
		Set<UniformPath> paths = new HashSet<>();
		// Caches every linked file name, including unresolved ones stored as null, and is checked
		// with containsKey so that a failed lookup is also done only once.
		Map<String, UniformPath> lookupCache = new HashMap<>();
		PairList<String, TokenElementInfo> allElements = tokenElementIndex.getEntriesByPathPrefix(uniformPath);
		for (TokenElementInfo info : allElements.getSecondList()) {
			try {
				// Element text that does not parse as NonCodeLinkContent is logged at debug level
				// and skipped, so a single bad element does not fail retrieval.
				NonCodeLinkContent link = JsonUtils.deserializeFromJson(info.getText(), NonCodeLinkContent.class);
				if (lookupCache.containsKey(link.file())) {
					continue;
				}

				Optional<String> lookupResultOptional = pathLookupIndex.lookupBestPath(link.file());
				UniformPath lookupResult = lookupResultOptional.map(UniformPathCompatibilityUtil::convert).orElse(null);

				lookupCache.put(link.file(), lookupResult);

				if (lookupResult != null) {
					paths.add(lookupResult);
				}
			} catch (JsonSerializationException e) {
				LOGGER.debug("Failed to parse content of {}", uniformPath, e);
			}
		}
		return paths;
	}

	/**
	 * Shape of an element's JSON text; only file is used for lookup, and line is parsed but never
	 * read here.
	 */
	public record NonCodeLinkContent(@JsonProperty String file, @JsonProperty int line) {}

}
