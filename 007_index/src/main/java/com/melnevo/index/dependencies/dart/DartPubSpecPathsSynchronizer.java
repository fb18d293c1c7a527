package com.melnevo.index.dependencies.dart;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Populates the {@link DartPackagePathsIndex} on changes of
 * <code>pubspec.yaml</code> files. This analysis step subscribes to a
 * {@link BasicTokenElementIndex}. It then iterates through the new or changed
 * pubspec files, extracts the package name using SnakeYAML and maps it to the
 * <code>lib</code> folder next to the pubspec file.
 */
public class DartPubSpecPathsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the default folder where Dart source files are placed under the
	 * pubspec.yaml file.
	 */
	private static final String DEFAULT_SRC_LIB_FOLDER = "lib";

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DartPackagePathsIndex dartPackagePathsIndex;

	public void execute() throws StorageException {
		List<String> addedOrChangedPubspecYamlFiles = filterPubSpecFiles(delta.getAddedOrChangedKeysAsStrings());

		// Deletions are applied before additions, so a pubspec deleted and re-added under the same
		// path in one delta keeps its new mapping.
		handlePubspecYamlDeletions();

		try {
			PairList<String, String> packageNameToUniformPath = new PairList<>();
			for (String path : addedOrChangedPubspecYamlFiles) {
				BasicTokenElementInfo tokenElement = inputIndex.getTokenElement(path);
				if (tokenElement == null) {
					LOGGER.warn("Encountered file without content, skipping: {}", path);
					continue;
				}

				String fileContent = tokenElement.getText();
				Map<String, Object> pubSpec = parseYamlFile(tokenElement.getUniformPath(), fileContent);

				// Only a string name is accepted. Files without a name or with a non-string name
				// are ignored silently.
				if (pubSpec.get("name") != null && pubSpec.get("name") instanceof String) {
					String packageName = (String) pubSpec.get("name");
					/*
					 * The pubspec.yaml and lib folder are always on the same level, which means the
					 * contained source files are considered as being part of the package.
					 */
					packageNameToUniformPath.add(packageName,
							path.replace(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME, DEFAULT_SRC_LIB_FOLDER));
				}
			}
			dartPackagePathsIndex.storePackageNamesForUniformPaths(packageNameToUniformPath);
		} catch (SolmeRioException e) {
			// A SolmeRioException skips storing for the whole batch, including pubspecs already
			// parsed.
			LOGGER.error(e.getMessage(), e);
		}
	}

	private void handlePubspecYamlDeletions() throws StorageException {
		List<String> deletedPubspecYamlFiles = filterPubSpecFiles(delta.getDeletedKeysAsStrings());
		dartPackagePathsIndex
				.removeStoredPackageNamesForPaths(deletedPubspecYamlFiles.stream()
						.map((pubSpecPath) -> pubSpecPath.replace(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME,
								DEFAULT_SRC_LIB_FOLDER))
						.toList());
	}

	private static Map<String, Object> parseYamlFile(String path, String fileContent) {
		try {
			// SafeConstructor restricts loading to standard YAML types, so no arbitrary classes
			// are instantiated. A top-level non-map document fails the cast at the call site, not
			// here.
			Map<String, Object> result = new Yaml(new SafeConstructor(new LoaderOptions())).load(fileContent);
			// an empty document yields no map
			if (result == null) {
				return new HashMap<>();
			}
			return result;
		} catch (Exception e) {
			// Any parse error degrades to an empty map, so that pubspec simply contributes no
			// mapping.
			LOGGER.error("Error parsing yaml file: {}", path, e);
			// return empty map in case of an error
			return new HashMap<>();
		}
	}

	private static List<String> filterPubSpecFiles(List<String> addedOrChangedKeysAsStrings) {
		// Matches on the exact, case-sensitive file name, not a suffix.
		return CollectionUtils.filter(addedOrChangedKeysAsStrings,
				uniformPath -> UniformPathUtils.getElementName(uniformPath)
						.equals(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME));
	}
}
