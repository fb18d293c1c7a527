/*
 * Runs composer install for each composer.json that applies to a set of analyzed PHP files, then
 * picks one of those files as the analysis root. Candidate locations come from the root and from
 * every ancestor directory of each analyzed file, and they are looked up in the token element
 * cache. Each hit's JSON text is written under the given root path before composer runs in that
 * directory. When a run fails, the dependencies and repositories named in the failure are removed
 * from the in-memory JSON, and the file is rewritten and retried. This repeats until a run
 * succeeds or nothing more can be removed.
 */
package com.melnevo.index.findings.phpstan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.configuration.tools.PHPStanConfiguration;
import com.melnevo.index.findings.phpstan.ComposerExecutor.IComposerInstallResult;
import com.melnevo.index.findings.phpstan.ComposerExecutor.IComposerInstallResult.Failure;
import com.melnevo.index.findings.phpstan.ComposerExecutor.IComposerInstallResult.Success;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

class ComposerDependencyExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Relative path that is made absolute against the JVM working directory when passed on, so all
	 * composer runs share this one cache.
	 */
	private static final Path COMPOSER_CACHE_DIR = Path.of("composer-cache");

	/** File name of the {@code composer.json} files that need to be resolved. */
	/* package */ static final String COMPOSER_FILE_NAME = "composer.json";

	private final TokenElementIndexCache indexCache;

	public ComposerDependencyExtractor(TokenElementIndexCache indexCache) {
		this.indexCache = indexCache;
	}

	/**
	 * Prepares the PHP file-tree for analysis by running {@code composer
	 * install}.
	 * 
	 * @param tokenElementsToAnalyze
	 *            all token elements that will later be analyzed
	 * @param rootPath
	 *            root path to the file-tree that is being analyzed
	 * @return the location of the root-most {@code composer.json} file that
	 *         could be found
	 */
	public Optional<Path> prepareComposerDependencies(Path rootPath, Collection<TokenElementInfo> tokenElementsToAnalyze)
			throws StorageException {
		List<TokenElementInfo> composerFiles = findComposerJsonFiles(tokenElementsToAnalyze);
		if (composerFiles.isEmpty()) {
			return Optional.empty();
		}

		LOGGER.info("Found the following composer file locations: {}",
				() -> composerFiles.stream().map(TokenElementInfo::getUniformPath).collect(Collectors.joining(", ")));

		if (!PHPStanConfiguration.isComposerAvailable()) {
			LOGGER.warn("Skipping composer execution, as composer is not available on system");
			return Optional.empty();
		}

		// Each file is handled on its own: a parse, write or composer error is logged and the loop
		// moves on. An unchecked exception, such as the one ComposerExecutor throws for an unknown
		// exit code, is not caught and leaves the method.
		for (TokenElementInfo composerElementInfo : composerFiles) {
			try {
				JsonNode composerRootNode = JsonUtils.getObjectMapper().readTree(composerElementInfo.getText());
				Path composerFile = rootPath.resolve(composerElementInfo.getUniformPath());
				LOGGER.info("Preparing composer for: {}", composerElementInfo.getUniformPath());
				runComposer(composerRootNode, composerFile);
			} catch (SolmeRioException | IOException e) {
				LOGGER.error("Failed to execute composer on: {}", composerElementInfo.getUniformPath(), e);
			}
		}

		// The pick is made among all found files, including ones whose composer run failed, and it
		// is resolved against rootPath like the written files.
		return Optional.of(findBestRootComposerFiler(tokenElementsToAnalyze, composerFiles)).map(
				TokenElementInfo::getUniformPath).map(rootPath::resolve);
	}

	/**
	 * Find the {@code composer.json} file that best matches the set of
	 * {@code tokenElementsToAnalyze}. This matching is based on the directory
	 * name within the corpus and the number of token elements within its
	 * sub-tree.
	 */
	private static TokenElementInfo findBestRootComposerFiler(Collection<TokenElementInfo> tokenElementsToAnalyze,
			List<TokenElementInfo> composerFiles) {
		if (composerFiles.size() == 1) {
			return composerFiles.getFirst();
		}

		Map<TokenElementInfo, Long> rootMapping = new HashMap<>();
		for (TokenElementInfo composerFile : composerFiles) {
			// Elements are counted against the directory that holds the composer.json, not against
			// the file itself.
			UniformPath composerPath = UniformPathCompatibilityUtil.convert(composerFile.getUniformPath()).getParent();
			rootMapping.put(composerFile, tokenElementsToAnalyze.stream().filter(
					tokenElementInfo -> composerPath.hasDescendant(UniformPathCompatibilityUtil.convert(
							tokenElementInfo.getUniformPath()))).count());
		}

		// composerFiles is never empty here because the caller returns early on no files, so
		// orElseThrow does not throw. On a tie in counts, the pick depends on HashMap iteration
		// order. Example: if one file's directory holds 3 analyzed files and another's holds 2,
		// the first is returned.
		return rootMapping.entrySet().stream().max(Comparator.comparingLong(Map.Entry::getValue))
				.map(Map.Entry::getKey).orElseThrow();
	}

	private List<TokenElementInfo> findComposerJsonFiles(Collection<TokenElementInfo> tokenElementsToAnalyze)
			throws StorageException {
		// Example: an element at a/b/c.php yields a/b/composer.json and a/composer.json from the
		// loop, the explicit first entry adds the root composer.json, and distinct drops the
		// repeats that sibling files produce.
		List<UniformPath> possibleComposerLocations = Stream
				.concat(Stream.of(UniformPath.ofSegments(COMPOSER_FILE_NAME)),
						tokenElementsToAnalyze.stream().map(TokenElementInfo::getUniformPath)
								.map(UniformPathCompatibilityUtil::convert).map(UniformPath::getParent)
								.<UniformPath>mapMulti((path, downstream) -> {
									// The walk stops before the root itself, which is why the root
									// candidate is added separately above.
									while (!path.isRoot()) {
										downstream.accept(path);
										path = path.getParent();
									}
								}).map(path -> path.resolve(RelativeUniformPath.of(COMPOSER_FILE_NAME))))
				.distinct().toList();

		// Null entries are dropped, so the result holds only found elements.
		return indexCache.getTokenElementInfos(possibleComposerLocations).stream().filter(Objects::nonNull).toList();
	}

	private static void runComposer(JsonNode rootNode, Path filePath) throws SolmeRioException, IOException {
		// The file is written from the indexed text, so its directory may not exist yet under
		// rootPath.
		Files.createDirectories(filePath.getParent());
		boolean shouldTryAgain;
		do {
			// Rewritten on each pass because the failure handlers edit rootNode in place; the file
			// is written as compact JSON.
			Files.writeString(filePath, rootNode.toString());
			IComposerInstallResult result = ComposerExecutor.runComposerInstall(filePath.getParent(),
					COMPOSER_CACHE_DIR);
			LOGGER.debug("Executed composer using composer.json:\n{}\n\nwith result: {}", rootNode::toPrettyString,
					() -> result);
			// Retries end once a run succeeds or a failure leads to no removal. Each retry has
			// removed at least one require entry or repository, so the number of passes is bounded
			// by those entries.
			shouldTryAgain = switch (result) {
				case Success __ -> false;
				case Failure failure -> handleComposerFailure(failure, rootNode);
			};
		} while (shouldTryAgain);
	}

	/**
	 * Tries to handle the given {@link Failure} to get a consistent set of
	 * dependencies that composer can resolve.
	 * 
	 * @return {@code true} if it seems like (after removing some of the failing
	 *         dependencies) a new composer execution might work and
	 *         {@code false} otherwise.
	 */
	@VisibleForTesting
	/* package */ static boolean handleComposerFailure(Failure failure, JsonNode composerRootNode) {
		boolean hasChanges = false;
		// Compound |= always evaluates its right side, so both handlers run even when the first
		// one already changed something.
		hasChanges |= handleFailedDependencies(composerRootNode, failure.failingDependencies());

		hasChanges |= handleFailedRepositories(composerRootNode, failure.invalidRepositories());

		if (!hasChanges) {
			LOGGER.warn("Failed to get a working composer setup.\nLast failure: {}\nLast composer.json:\n{}",
					failure::toString, composerRootNode::toPrettyString);
		}
		return hasChanges;
	}

	private static boolean handleFailedDependencies(JsonNode composerRootNode, Set<String> failingDependencies) {
		if (failingDependencies.isEmpty()) {
			return false;
		}
		Set<String> deletedDependencies = new LinkedHashSet<>();
		// A failing name is removed from both require and require-dev, and the set records it once
		// even if it sat in both.
		for (String requireDirective : List.of("require", "require-dev")) {
			ObjectNode requireNode = composerRootNode.withObject(requireDirective);
			if (requireNode == null) {
				continue;
			}
			for (String failingDependency : failingDependencies) {
				JsonNode dependencyNode = requireNode.remove(failingDependency);
				if (dependencyNode != null) {
					deletedDependencies.add(failingDependency);
				}
			}
		}

		LOGGER.info("Removed failing dependencies: {}", deletedDependencies);
		// A reported name that is not a direct requirement removes nothing, so on its own it
		// yields false and stops the retries.
		return !deletedDependencies.isEmpty();
	}

	private static boolean handleFailedRepositories(JsonNode composerRootNode, Set<String> invalidRepositories) {
		if (invalidRepositories.isEmpty()) {
			return false;
		}
		Set<String> removedRepositories = new LinkedHashSet<>();
		// Removing through the iterator edits the repositories array in place, so the next write
		// of the JSON omits those entries.
		Iterator<JsonNode> iter = composerRootNode.withArray("repositories").iterator();
		while (iter.hasNext()) {
			JsonNode repositoryNode = iter.next();
			// Entries without a url (e.g. disabled repositories) yield an empty string
			String repositoryUrl = repositoryNode.path("url").asText();
			// Matching is exact string equality with the URL text parsed from composer's error
			// output.
			if (invalidRepositories.contains(repositoryUrl)) {
				iter.remove();
				removedRepositories.add(repositoryUrl);
			}
		}

		LOGGER.info("Removed failing repositories: {}", removedRepositories);
		return !removedRepositories.isEmpty();
	}
}
