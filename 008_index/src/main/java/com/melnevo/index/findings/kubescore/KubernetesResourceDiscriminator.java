package com.melnevo.index.findings.kubescore;

import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/**
 * Identifies root kustomizations and helm charts.
 */
public class KubernetesResourceDiscriminator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TokenElementIndex contentIndex;
	private final TokenElementIndexCache contentIndexCache;
	private final List<String> allKubernetesKeys;
	private final CommitDescriptor schedulingCommit;
	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	public KubernetesResourceDiscriminator(TokenElementIndex contentIndex, TokenElementIndexCache contentIndexCache,
										   CommitDescriptor schedulingCommit, List<String> allKubernetesKeys) {
		this.contentIndex = contentIndex;
		this.contentIndexCache = contentIndexCache;
		this.schedulingCommit = schedulingCommit;
		this.allKubernetesKeys = allKubernetesKeys;
	}

	/**
	 * Returns the root kustomize folders which exhaustively group all kustomize files. Thus, duplication is prevented
	 * when processing them independently.
	 */
	public @NonNull Map<String, Set<String>> getRootKustomizationsWithAffectedFiles() throws StorageException {
		List<String> allKustomizeKeys = CollectionUtils.filter(allKubernetesKeys, KubernetesUtils::isKustomization);
		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = new HashMap<>();
		Set<String> filesIncludedInOtherKustomzations = new HashSet<>();
		for (String kustomization : allKustomizeKeys) {
			// A kustomization that is already pulled in by an earlier root is skipped instead of
			// becoming a second root over the same files.
			if (filesIncludedInOtherKustomzations.contains(kustomization)) {
				continue;
			}
			// A fresh visited set is passed in for each top-level kustomization, so a file shared
			// by two roots is still collected for both.
			Set<String> affectedFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
			// The kustomization file itself is stored only as the map key, not among its affected
			// files.
			affectedFiles.remove(kustomization);

			filesIncludedInOtherKustomzations.addAll(affectedFiles);
			// A kustomization that was processed as a root earlier but is reached from this one
			// stops being a root. This keeps every file under at most one root, whatever the
			// iteration order.
			affectedFiles.forEach(rootKustomizationsWithAffectedFiles::remove);
			rootKustomizationsWithAffectedFiles.put(kustomization, affectedFiles);
		}
		return rootKustomizationsWithAffectedFiles;
	}

	/**
	 * Returns the root helm charts which exhaustively group all chart files. Thus, duplication is prevented when
	 * processing them independently.
	 */
	public @NonNull Set<String> getRootHelmCharts() throws StorageException {
		List<String> allHelmChartKeys = CollectionUtils.filter(allKubernetesKeys, KubernetesUtils::isHelmChart);
		Set<String> rootHelmCharts = new HashSet<>();
		for (String key : allHelmChartKeys) {
			String rootHelmChart = findRootHelmChart(key);
			if (rootHelmChart != null) {
				rootHelmCharts.add(rootHelmChart);
			}
		}
		return rootHelmCharts;
	}

	/**
	 * Gets the Kubernetes manifests that are not part of any helm chart or kustomization.
	 *
	 * @param rootKustomizationsWithAffectedFiles mapping of all root kustomization files to all files affected by them
	 * @param rootHelmCharts                      all root helm charts
	 */
	public @NonNull Set<String> getStaticManifests(Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
												   Set<String> rootHelmCharts) {
		Set<String> staticManifests = new HashSet<>(allKubernetesKeys);
		// Drops every file below each root chart's directory, including the Chart file itself.
		for (String rootHelmChart : rootHelmCharts) {
			staticManifests = CollectionUtils.filterToSet(staticManifests,
					file -> !KubernetesUtils.isInHelmChartDirectory(file, rootHelmChart));
		}
		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFiles : rootKustomizationsWithAffectedFiles
				.entrySet()) {
			// The root kustomization key has to be removed separately, because its affected-file
			// set excludes it.
			staticManifests.remove(rootKustomizationWithAffectedFiles.getKey());
			staticManifests.removeAll(rootKustomizationWithAffectedFiles.getValue());
		}
		return staticManifests;
	}

	/**
	 * @param originalPath the uniform path where the search for a known chart should start.
	 * @return the path to a known chart starting the search at the given path and traversing up the file tree.
	 */
	private @Nullable String findRootHelmChart(String originalPath) throws StorageException {
		List<String> candidates = new ArrayList<>();
		// Search all parents in case we have nested helm charts
		for (String parent = UniformPathUtils.getParentPath(originalPath); !parent.isEmpty(); parent = UniformPathUtils.getParentPath(parent)) {
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yaml"));
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yml"));
		}
		// Allow charts in the root folder
		candidates.add("Chart.yaml");
		candidates.add("Chart.yml");

		Set<String> allCharts = contentIndex.getContainedUniformPaths(candidates);
		// When no candidate exists, the chart key is dropped from the result rather than failing
		// the whole discovery.
		if (allCharts.isEmpty()) {
			LOGGER.error("Did not find any chart candidates for {}.", originalPath);
			return null;
		}
		// Of several matching charts, the shortest path is the outermost one. For example,
		// "a/Chart.yaml" wins over "a/b/Chart.yaml", so nested charts collapse into their
		// enclosing chart.
		return allCharts.stream().min(Comparator.comparingInt(String::length)).get();
	}

	/**
	 * Return the uniform paths specified in a kustomization.yaml file relative to the kustomization file.
	 *
	 * @throws StorageException if interactions with the storage layer fail.
	 */
	private Set<String> getFilesAffectedByKustomization(String kustomizationUniformPath, Set<String> visited) throws StorageException {
		// The visited set stops recursion on cyclic or repeated kustomization references. A file
		// seen again contributes nothing.
		if (visited.contains(kustomizationUniformPath)) {
			return Collections.emptySet();
		}
		visited.add(kustomizationUniformPath);

		String kustomizationContent = KubernetesUtils.getContentForUniformPath(kustomizationUniformPath, contentIndexCache);
		try {
			Map<String, Object> parsedYaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(kustomizationContent);
			Set<String> sources = KustomizationReader.getFilesForKustomization(kustomizationUniformPath, parsedYaml);
			Set<String> directories = getDirectories(sources);
			// Directory entries are not files themselves. They are replaced below by the files of
			// the kustomization inside them.
			sources.removeAll(directories);

			for (String directory : directories) {
				// Only the "kustomization.yaml" spelling is looked up in a referenced directory.
				// Other file names produce only the warning below.
				String kustomization = directory + "/kustomization.yaml";
				if (contentIndex.getTokenElement(kustomization) != null) {
					sources.addAll(getFilesAffectedByKustomization(kustomization, visited));
				} else {
					LOGGER.warn("Interpreted as directory, but no kustomization.yaml found: {}", directory);
				}
			}

			// The kustomization is added to its own result so that callers can tell a parsed file
			// from a failed one, which yields an empty set.
			sources.add(kustomizationUniformPath);
			return sources;
		} catch (ScannerException | ParserException e) {
			// Generate parser failures for the file even if it is affected by another kustomization
			parseLogEntries.add(KubernetesUtils.createParseLogEntry(e.getMessage(), kustomizationUniformPath, schedulingCommit));
			// On a parse failure, the entry is recorded and an empty set is returned, so that
			// kustomization becomes a root with no affected files.
			return Collections.emptySet();
		} catch (StorageException e) {
			// Handle exception here as we do not have access to the information if a file is a YAML
			LOGGER.error(e);
			return Collections.emptySet();
		}
	}

	/**
	 * Given a set of file paths, returns those which do not refer to files but to directories.
	 */
	private static Set<String> getDirectories(Set<String> sources) {
		// A path with no extension is treated as a directory. Extensionless files are therefore
		// treated the same way.
		return sources.stream().filter(source -> UniformPathUtils.getExtension(source) == null)
				.collect(Collectors.toSet());
	}

	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}
}
