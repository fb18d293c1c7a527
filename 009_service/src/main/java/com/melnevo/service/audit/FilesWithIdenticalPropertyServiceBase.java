package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.service.base.ApiBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Declares methods to find and group files according to a specific property
 */
public abstract class FilesWithIdenticalPropertyServiceBase extends ApiBase {

	public static final String PARAM_NAME_REGEX_FILTER = "regex";

	/**
	 * @param regex         a filter for a regular expression
	 * @param historyOption a history access option determining a commit
	 * @param uniformPath   a uniform path to an entire project, a specific
	 *                      directory or file
	 * @throws StorageException
	 * @return all files with an identical property considering all files in the
	 *         uniform path specified
	 */
	protected List<FileGroup> findFilesWithIdenticalProperties(String regex, HistoryAccessOption historyOption,
			UniformPath uniformPath) throws StorageException {
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(serviceInfo, historyOption, uniformPath);
		Map<String, Set<UniformPath>> fileGroups = findAndGroupFilesNames(uniformPaths, regex);
		List<FileGroup> fileGroupsWithMetrics = enrichWithMetricInformation(fileGroups, historyOption);
		applySorting(fileGroupsWithMetrics);
		return fileGroupsWithMetrics;
	}

	private static void applySorting(List<FileGroup> fileGroups) {
		fileGroups.sort(new FileGroupComparator());
		for (FileGroup fileGroup : fileGroups) {
			fileGroup.files.sort(new FilesComparator());
		}
	}

	private List<FileGroup> enrichWithMetricInformation(Map<String, Set<UniformPath>> fileGroups,
			HistoryAccessOption historyOption) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);

		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		List<FileGroup> result = new ArrayList<>();
		for (Map.Entry<String, Set<UniformPath>> entry : fileGroups.entrySet()) {
			FileGroup group = new FileGroup(entry.getKey());
			result.add(group);
			for (UniformPath uniformPath : entry.getValue()) {
				group.addFileInfo(CodeFileInfo.create(uniformPath, metricDirectoryIndex, schema));
			}
		}
		return result;
	}

	/** Determines all files with an identical property and returns groups of those. */
	protected Map<String, Set<UniformPath>> findAndGroupFilesNames(List<UniformPath> uniformPaths, String regex)
			throws StorageException {
		filterUniformPathsByRegex(uniformPaths, regex);

		Map<String, Set<UniformPath>> fileGroups = groupPaths(uniformPaths);
		filterFileGroups(fileGroups);
		return fileGroups;
	}

	/** Removes all file groups that only have one file */
	protected void filterFileGroups(Map<String, Set<UniformPath>> fileGroups) {
		fileGroups.entrySet().removeIf(entry -> entry.getValue().size() < 2);
	}

	private static void filterUniformPathsByRegex(List<UniformPath> uniformPaths, String regex) {
		if (!StringUtils.isEmpty(regex)) {
			Pattern pattern = Pattern.compile(regex);
			uniformPaths.removeIf(path -> !pattern.matcher(path.toString()).find());
		}
	}

	/**
	 * Creates groups of UniformPaths, determining all files with an identical
	 * property.
	 */
	protected abstract Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) throws StorageException;

	private static class FileGroupComparator implements Comparator<FileGroup> {
		@Override
		public int compare(FileGroup o1, FileGroup o2) {
			return Comparator.comparing((FileGroup fileGroup) -> fileGroup.getFiles().size(), Comparator.reverseOrder())
					.thenComparing(FileGroup::getName).compare(o1, o2);
		}
	}

	private static class FilesComparator implements Comparator<CodeFileInfo> {
		@Override
		public int compare(CodeFileInfo o1, CodeFileInfo o2) {
			return Comparator.comparing(CodeFileInfo::getCloneCoverage, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getSourceLinesOfCode, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getUniformPath).compare(o1, o2);
		}
	}

}
