package com.melnevo.index.findings.kubescore;

import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityDependency;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.utils.TruststoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.jspecify.annotations.Nullable;

public class HelmChartBuilder extends KubernetesManifestBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TokenElementIndexCache contentIndexCache;
	private final String helmChartPath;
	/**
	 * Matched against the file name alone, not the full path, of each entry under the value
	 * folder.
	 */
	private final Pattern helmValueFilesRegexPattern;
	/**
	 * Folder, relative to the chart directory, that holds extra value files; null means no -f
	 * arguments are added.
	 */
	private final String helmValueFolder;

	public HelmChartBuilder(TokenElementIndex contentIndex, TokenElementIndexCache contentIndexCache,
			CommitDescriptor schedulingCommit, String helmChartPath, String helmValueFolder,
			Pattern helmValueFilesRegexPattern) {
		super(contentIndex, schedulingCommit);

		this.contentIndexCache = contentIndexCache;
		this.helmChartPath = helmChartPath;
		this.helmValueFilesRegexPattern = helmValueFilesRegexPattern;
		this.helmValueFolder = helmValueFolder;
	}

	@Override
	public String build() throws SolmeRioException {
		String yamlContent = KubernetesUtils.getContentForUniformPath(helmChartPath, contentIndexCache);
		KubernetesEntity kubernetesEntity = KubernetesUtils.readEntityContent(helmChartPath, yamlContent);

		// Validation only logs, so a wrong or missing name never stops the build.
		validateChartName(kubernetesEntity, helmChartPath);

		// Takes the whole chart folder, not just Chart.yaml, because helm template also needs the
		// templates and values files beside it.
		List<String> chartFiles = getHelmChartFiles(kubernetesEntity, helmChartPath);
		return getManifestFromHelmChart(contentIndex.getTokenElements(chartFiles), helmChartPath);
	}

	private String getManifestFromHelmChart(List<TokenElementInfo> tokenElements, String uniformPath)
			throws SolmeRioException {
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("kubernetes")) {
			// For example, "charts/app/Chart.yaml" gives the chart directory "charts/app".
			String chartDirectory = UniformPathUtils.getParentPath(uniformPath);
			String tempPath = tempDirectory.getPath().toString();
			// Each file is recreated at its uniform path under the temp directory, so the relative
			// layout, including local dependency folders outside the chart, stays as helm expects.
			for (TokenElementInfo tokenElementInfo : tokenElements) {
				FileSystemUtils.createFileRelativeToBaseDirectory(tempPath, tokenElementInfo.getUniformPath(),
						tokenElementInfo.getText());
			}

			// For example, temp path "/tmp/k1" and chart directory "charts/app" give
			// "/tmp/k1/charts/app".
			String tempChartDirectory = UniformPathUtils.concatenate(tempPath, chartDirectory);
			List<String> additionalValueFiles = getAdditionalValueFiles(chartDirectory, tempDirectory.getPath().toFile(),
					helmValueFilesRegexPattern);

			// Create CA bundle if needed and get the path
			Path caBundle = TruststoreUtils.createCaBundleFile(tempDirectory.getPath());

			// Both commands get the same CA bundle, so fetching dependencies and rendering use the
			// same trust settings.
			List<String> helmTemplateCommand = getHelmCommand(tempChartDirectory, additionalValueFiles, caBundle);
			List<String> helmDependencyCommand = getHelmDependencyCommand(tempChartDirectory, caBundle);
			return buildHelmChart(helmTemplateCommand, helmDependencyCommand);
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Produces "helm template <path> [--ca-file <ca>] -f <v1> -f <v2> ...", with the -f files in
	 * the order the index returned them.
	 */
	private static List<String> getHelmCommand(String path,
			List<String> valueFiles, @Nullable Path caFilePath) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredHelmExe());
		command.add("template");
		command.add(path);

		addCaFilePath(command, caFilePath);

		for (String file : valueFiles) {
			command.add("-f");
			command.add(file);
		}

		return command;
	}

	/**
	 * The absolute path is passed so the argument does not depend on the helm process's working
	 * directory.
	 */
	private static void addCaFilePath(List<String> command, @Nullable Path caFilePath) {
		if (caFilePath != null) {
			command.add("--ca-file");
			command.add(caFilePath.toAbsolutePath().toString());
		}
	}

	/**
	 * Produces "helm dependency update <path> [--ca-file <ca>]".
	 */
	private static List<String> getHelmDependencyCommand(String path, @Nullable Path caFilePath) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredHelmExe());
		command.add("dependency");
		command.add("update");
		command.add(path);

		addCaFilePath(command, caFilePath);

		return command;
	}

	private String buildHelmChart(List<String> helmTemplateCommand, List<String> helmDependencyCommand)
			throws IOException {
		ProcessUtils.ExecutionResult result = KubernetesUtils.executeKubernetesProcess(helmTemplateCommand);
		String stderror = result.getStderr();
		// A library chart yields an empty manifest and nothing is logged.
		if (stderror.contains("library charts are not installable")) {
			return ""; // Library charts cannot be rendered on their own
		}
		// Dependency update runs only when helm's error mentions a dependency build, and the
		// template is retried just once.
		if (stderror.contains("helm dependency build")) {
			ProcessUtils.ExecutionResult tmpResult = KubernetesUtils.executeKubernetesProcess(helmDependencyCommand);
			result = KubernetesUtils.executeKubernetesProcess(helmTemplateCommand);
			stderror = result.getStderr();
			// Dependency errors are appended only when the retried template still failed; if the
			// retry succeeds, the update's stderr is dropped.
			if (!stderror.isEmpty() && !tmpResult.getStderr().isEmpty()) {
				stderror += " | Error loading dependency charts: " + tmpResult.getStderr();
			}
		}
		String stdout = result.getStdout();
		// Errors are logged, but stdout is still returned and may be partial or empty.
		if (!stderror.isEmpty()) {
			logManifestBuildError(LOGGER, stdout, stderror, helmChartPath);
		}
		return stdout;

	}

	private List<String> getAdditionalValueFiles(String chartDirectory, File tempDirectory,
			Pattern helmValueFilesRegexPattern) throws StorageException {
		if (helmValueFolder == null) {
			return CollectionUtils.emptyList();
		}

		// For example, chart directory "charts/app" with value folder "values" gives
		// "charts/app/values".
		String valueFolderPath = UniformPathUtils.concatenate(chartDirectory, helmValueFolder);
		// Only the path part of each index entry is used, and the resulting value-file paths point
		// into the temp copy.
		return contentIndex.getEntriesByPathPrefix(KubernetesUtils.getDirectoryPathPrefix(valueFolderPath)).stream()
				.map(ImmutablePair::getFirst)
				.filter(path -> helmValueFilesRegexPattern.matcher(UniformPathUtils.getElementName(path)).matches())
				.map(path -> UniformPathUtils.concatenate(tempDirectory.toPath().toAbsolutePath().toString(), path))
				.toList();
	}

	/**
	 * The list from the index is extended in place with addAll, and paths are not deduplicated if
	 * a dependency folder lies inside the chart folder.
	 */
	private List<String> getHelmChartFiles(KubernetesEntity entity, String uniformPath) throws StorageException {
		String chartDirectory = UniformPathUtils.getParentPath(uniformPath);
		List<String> chartFiles = contentIndex
				.getUniformPathsStartingWith(KubernetesUtils.getDirectoryPathPrefix(chartDirectory));
		List<String> pathsOfLocalDependencyCharts = getPathsOfLocalDependencyCharts(entity, uniformPath);
		for (String pathOfLocalDependencyChart : pathsOfLocalDependencyCharts) {
			chartFiles.addAll(
					contentIndex.getUniformPathsStartingWith(KubernetesUtils.getDirectoryPathPrefix(pathOfLocalDependencyChart)));
		}

		return chartFiles;
	}

	private static List<String> getPathsOfLocalDependencyCharts(KubernetesEntity entity, String uniformPath) {
		if (entity == null) {
			return CollectionUtils.emptyList();
		}

		List<KubernetesEntityDependency> dependencies = entity.getDependencies();
		if (dependencies == null) {
			return CollectionUtils.emptyList();
		}

		List<String> localDependencyPaths = new ArrayList<>();
		String prefix = "file://";
		for (KubernetesEntityDependency dependency : dependencies) {
			String repository = dependency.getRepository();
			if (repository != null && repository.startsWith(prefix)) {
				String repositoryPath = repository.substring(prefix.length());
				String resolvedRepositoryPath = UniformPathUtils.resolveRelativePath(uniformPath, repositoryPath);
				localDependencyPaths.add(resolvedRepositoryPath);
			}
		}

		return localDependencyPaths;
	}

	/**
	 * The folder name is the last segment of the chart directory: a missing chart name logs an
	 * error, and a different one logs a warning.
	 */
	private static void validateChartName(KubernetesEntity entity, String helmChartPath) {
		String folderName = UniformPathUtils.getElementName(UniformPathUtils.getParentPath(helmChartPath));
		if (folderName.isEmpty()) {
			return; // Cannot validate if there is no parent folder
		}

		String nameFromChartYaml = entity.getName();
		if (nameFromChartYaml == null) {
			LOGGER.error("Required property 'name' not found for Helm chart in '{}'.", folderName);
		} else if (!nameFromChartYaml.equals(folderName)) {
			LOGGER.warn("Chart name '{}' does not match folder name '{}'.", nameFromChartYaml, folderName);
		}
	}
}
