package com.melnevo.index.findings.kubescore;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Static helpers for discovering and running kustomize and helm inputs. The private constructor
 * throws, so the class is never instantiated.
 */
public final class KubernetesUtils {

	static List<Map<String, Object>> convertToListMap(Object object) {
		if (object instanceof List<?> list) {
			// Null elements are skipped, and a non-map element throws IllegalArgumentException
			// from convertToMap.
			return list.stream().filter(Objects::nonNull).map(KubernetesUtils::convertToMap).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to list map.");
		}
	}

	static List<String> convertToStringList(Object object) throws IllegalArgumentException {
		if (object instanceof List<?> list) {
			// Null elements are dropped, and a non-String element throws ClassCastException rather
			// than IllegalArgumentException.
			return list.stream().filter(Objects::nonNull).map(listElement -> (String) listElement).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to string list.");
		}
	}

	/**
	 * Converts the given object into a map if possible.
	 */
	static Map<String, Object> convertToMap(Object object) throws IllegalArgumentException {
		if (object instanceof Map<?, ?> map) {
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
				// Keys are cast to String, so a YAML map with non-string keys, such as numbers,
				// fails with ClassCastException.
				result.put((String) mapEntry.getKey(), mapEntry.getValue());
			}
			return result;
		} else {
			throw new IllegalArgumentException("Object could not be cast to string map.");
		}
	}

	/**
	 * Reads an entity from kube-score output.
	 */
	public static @Nullable KubernetesEntity readEntityContent(String uniformPath, String entityContent) {
		return YamlUtils.readFileContent(uniformPath, entityContent, KubernetesEntity.class);
	}

	/**
	 * @see MelnevoSystemProperties#KUSTOMIZE_EXE_PATH
	 */
	public static String loadConfiguredKustomizeExe() {
		return MelnevoSystemProperties.KUSTOMIZE_EXE_PATH.getValue();
	}

	/**
	 * @see MelnevoSystemProperties#HELM_EXE_PATH
	 */
	public static String loadConfiguredHelmExe() {
		return MelnevoSystemProperties.HELM_EXE_PATH.getValue();
	}

	/**
	 * Creates a {@link ParseLogEntry} from a YAML {@link ScannerException} or {@link ParserException}.
	 */
	public static ParseLogEntry createParseLogEntry(String errorMessage, String uniformPath,
													CommitDescriptor schedulingCommit) {
		// The first "line N" in the message, matched case-insensitively, becomes the entry's line
		// number. If the message has no such text, the line number stays 0.
		Matcher matcher = LINE_NUMBER_PATTERN.matcher(errorMessage);
		int lineNumber = 0;
		if (matcher.find()) {
			lineNumber = Integer.parseInt(matcher.group(1));
		}
		return new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, errorMessage, uniformPath, schedulingCommit, lineNumber);
	}

	private static final Pattern LINE_NUMBER_PATTERN = Pattern.compile("(?i)line\\s+(\\d+)");

	public static String getContentForUniformPath(String uniformPath, TokenElementIndexCache contentIndexCache) throws StorageException {
		TokenElementInfo value = contentIndexCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		// A missing index entry fails the assertion instead of returning null.
		CCSMAssert.isNotNull(value, "No token element found for uniform path" + uniformPath);
		return value.getText();
	}

	/**
	 * Executes the kube score process with the given commands and returns the stdout, stderr and exit code.
	 *
	 * @see ProcessUtils#execute(ProcessBuilder, String, long)
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands) throws IOException {
		return executeKubernetesProcess(commands, null);
	}

	/**
	 * Executes the kube score process with the given commands and input and returns the stdout, stderr and exit code.
	 *
	 * @see ProcessUtils#execute(ProcessBuilder, String, long)
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands, String input) throws IOException {
		// The timeout is 60 * 10, which is 600 seconds.
		return ProcessUtils.execute(new ProcessBuilder(commands), input, 60 * 10);
	}

	/**
	 * @param uniformPath the uniform path to check for being a helm chart.
	 * @return true if the path refers to a helm chart, false otherwise.
	 */
	public static boolean isHelmChart(String uniformPath) {
		return isExpectedResourceType(uniformPath, /* helm chart */ "Chart");
	}

	/**
	 * @param uniformPath the uniform path to check for being a kustomization.
	 * @return true if the path refers to a kustomization, false otherwise.
	 */
	public static boolean isKustomization(String uniformPath) {
		return isExpectedResourceType(uniformPath, /* kustomization */ "kustomization");
	}

	/**
	 * @param uniformPath   the uniform path to check for being in the helm chart directory.
	 * @param helmChartPath the uniform path to the helm chart file.
	 * @return true if the given uniform path refers to a path in the same folder or a subfolder of the given helm chart,
	 * false otherwise.
	 */
	public static boolean isInHelmChartDirectory(String uniformPath, String helmChartPath) {
		// With a chart in the repository root, the parent path is empty, so every path matches.
		return uniformPath.startsWith(getDirectoryPathPrefix(UniformPathUtils.getParentPath(helmChartPath)));
	}

	/**
	 * Appends a separator at the end of a directory path if one does not exist to be able to distinguish directories
	 * that start with the same name.
	 */
	public static String getDirectoryPathPrefix(String directory) {
		// An empty directory is left unchanged so that it acts as a prefix of all paths. Without
		// the separator, "app" would also match "app2/...".
		if (!directory.isEmpty() && !directory.endsWith(UniformPathUtils.SEPARATOR)) {
			directory += UniformPathUtils.SEPARATOR;
		}
		return directory;
	}

	private static boolean isExpectedResourceType(String uniformPath, String expectedFileNameWithoutExtension) {
		// Only the file name without its extension is compared, case-sensitively, so "Chart.yaml",
		// "Chart.yml" and even "Chart.txt" all match.
		return FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath))
				.equals(expectedFileNameWithoutExtension);
	}

	/**
	 * Appends the origin path as an HTML comment at the end of the message if it
	 * is not null. This can be used to extract the original path for
	 * post-processing. This is technically a leaky abstraction: The returned
	 * message is not pure Markdown in this case.
	 */
	public static String appendOriginPathAsComment(@Markdown String message, @Nullable String originPath) {
		if (originPath != null) {
			// The path goes into an HTML comment, so it is invisible when the Markdown is rendered
			// but stays extractable from the raw text.
			return message + " <!-- " + originPath + " -->";
		}
		return message;
	}

	private KubernetesUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
