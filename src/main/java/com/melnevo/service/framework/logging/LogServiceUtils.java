package com.melnevo.service.framework.logging;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.interaction.ProjectInteractionLogIndex;
import com.melnevo.core.log.interaction.ShortInteractionLog;
import com.melnevo.core.log.js.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.js.GlobalJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ProjectJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.GlobalCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.GlobalServiceLogIndex;
import com.melnevo.core.log.service.ProjectCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ProjectServiceLogIndex;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.core.log.worker.GlobalCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogDigestIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogDigestIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.ShortCriticalEventWorkerLog;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.service.framework.util.ResponseUtils;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Shared implementation of the log services: reading, filtering, downloading and deleting the entries of log indexes,
 * and opening the global and project log indexes. The global log index of a log type is listed under the maintenance
 * project's public id.
 */
public class LogServiceUtils {

	private LogServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the page of short log entries (newest first) the filter selects, and the number of all matches. */
	public static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> ShortLogResponse<SHORT_LOG> getShortLogs(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG, DETAIL_LOG> indexes)
			throws StorageException {
		List<MatchingEntry<SHORT_LOG, DETAIL_LOG>> matchingEntries = getMatchingEntries(logFilteringParameters,
				indexes);
		List<MatchingEntry<SHORT_LOG, DETAIL_LOG>> page = getPage(logFilteringParameters, matchingEntries);
		addOccurrences(page, indexes);

		boolean cutOff = false;
		for (LogIndexBase<SHORT_LOG, DETAIL_LOG> index : indexes.getAllProjectsAndIndexes().getSecondList()) {
			cutOff = cutOff || index.hasBeenTruncated();
		}
		return new ShortLogResponse<>(page.stream().map(MatchingEntry::entry).toList(), matchingEntries.size(),
				cutOff);
	}

	/**
	 * Returns the detailed log entry with the given identifier from the first wrapped index that holds it.
	 *
	 * @throws NotFoundException if no wrapped index holds it.
	 */
	public static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> DETAIL_LOG getDetailedLogEntry(
			LogIndexesWrapper<SHORT_LOG, DETAIL_LOG> indexes, LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		for (LogIndexBase<SHORT_LOG, DETAIL_LOG> index : indexes.getAllProjectsAndIndexes().getSecondList()) {
			DETAIL_LOG detailedLog = index.getDetailedLog(logEntryIdentifier);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		throw new NotFoundException("No detailed log entry found for identifier " + logEntryIdentifier);
	}

	/** Returns the number of entries per log level of each wrapped index, in the order of the indexes. */
	public static List<ProjectLogLevelFrequencies> obtainFrequencies(LogIndexesWrapper<?, ?> indexes)
			throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<PublicProjectId, ? extends LogIndexBase<?, ?>> projectsAndIndexes = indexes
				.getAllProjectsAndIndexes();
		for (int i = 0; i < projectsAndIndexes.size(); i++) {
			result.add(ProjectLogLevelFrequencies.fromIndexFrequencies(projectsAndIndexes.getFirst(i),
					projectsAndIndexes.getSecond(i).getLogLevelFrequencies()));
		}
		return result;
	}

	/**
	 * Returns a plain text file download of the entries the filter selects, with their details, cut after the given
	 * number of characters (0 for no limit). A file name without extension gets ".txt".
	 */
	public static Response createLogDownload(String fileName, LogFilteringParameters logFilteringParameters,
			int maxChars, LogIndexesWrapper<?, ?> indexes) throws StorageException {
		if (FilenameUtils.getExtension(fileName).isEmpty()) {
			fileName += ".txt";
		}
		return ResponseUtils.getFileDownloadResponse(
				getStreamingLogOutputFromIndex(logFilteringParameters, maxChars, indexes), MediaType.TEXT_PLAIN_TYPE,
				fileName);
	}

	/**
	 * Returns the entries the filter selects (newest first), each followed by the lines of its detailed entry, as
	 * text cut after the given number of characters (0 for no limit).
	 */
	public static StreamingOutput getStreamingLogOutputFromIndex(LogFilteringParameters logFilteringParameters,
			int maxChars, LogIndexesWrapper<?, ?> indexes) throws StorageException {
		byte[] content = formatLog(logFilteringParameters, maxChars, indexes).getBytes(StandardCharsets.UTF_8);
		return outputStream -> outputStream.write(content);
	}

	private static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> String formatLog(
			LogFilteringParameters logFilteringParameters, int maxChars,
			LogIndexesWrapper<SHORT_LOG, DETAIL_LOG> indexes) throws StorageException {
		StringBuilder log = new StringBuilder();
		for (MatchingEntry<SHORT_LOG, DETAIL_LOG> match : getPage(logFilteringParameters,
				getMatchingEntries(logFilteringParameters, indexes))) {
			log.append(match.entry().getFormattedLogEntry()).append('\n');
			DETAIL_LOG detailedLog = match.index().getDetailedLog(match.entry().getId());
			if (detailedLog != null) {
				detailedLog.getFormattedLogEntry().forEach(line -> log.append(line).append('\n'));
			}
			if (maxChars > 0 && log.length() >= maxChars) {
				log.setLength(maxChars);
				break;
			}
		}
		return log.toString();
	}

	/** Deletes all entries (with their details) that match the filter, ignoring its paging. */
	public static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> void deleteLogEntries(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG, DETAIL_LOG> indexes)
			throws StorageException {
		for (LogIndexBase<SHORT_LOG, DETAIL_LOG> index : indexes.getAllProjectsAndIndexes().getSecondList()) {
			List<byte[]> keys = new ArrayList<>();
			for (SHORT_LOG entry : getMatchingEntries(logFilteringParameters, index)) {
				keys.add(LogIndexBase.makeTimestampKey(EIndexLogLevel.fromLogEntry(entry), entry.getId()));
			}
			if (!keys.isEmpty()) {
				index.delete(keys);
			}
		}
	}

	/**
	 * Returns the global log index if the given project is the maintenance project, and the log index of the given
	 * project otherwise.
	 */
	public static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> LogIndexBase<SHORT_LOG, DETAIL_LOG> determineIndexForProject(
			PublicProjectId project, IndexLayer indexLayer,
			FunctionWithException<IndexLayer, ? extends LogIndexBase<SHORT_LOG, DETAIL_LOG>, StorageException> globalIndexGetter,
			BiFunctionWithException<IndexLayer, InternalProjectId, ? extends LogIndexBase<SHORT_LOG, DETAIL_LOG>, StorageException> projectIndexGetter)
			throws StorageException {
		if (SchedulingConstants.isMaintenance(project)) {
			return globalIndexGetter.apply(indexLayer);
		}
		return projectIndexGetter.apply(indexLayer, indexLayer.resolveToInternalProjectId(project));
	}

	/** Returns the global service log index and the service log indexes of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalServiceLogIndex,
				LogServiceUtils::getProjectServiceLogIndex);
	}

	/** Returns the global worker log index and the worker log indexes of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalWorkerLogIndex,
				(BiFunctionWithException<IndexLayer, InternalProjectId, ProjectWorkerLogIndex, StorageException>) LogServiceUtils::getProjectWorkerLogIndex);
	}

	/** Returns the global critical event (service) log index and those of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalCriticalEventLogIndex,
				LogServiceUtils::getProjectCriticalEventLogIndex);
	}

	/** Returns the global critical event worker log index and those of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
				LogServiceUtils::getProjectCriticalEventWorkerLogIndex);
	}

	/** Returns the global interaction log index and the interaction log indexes of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> getAllInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalInteractionLogIndex,
				LogServiceUtils::getProjectInteractionLogIndex);
	}

	/** Returns the global JavaScript error log index and the JavaScript error log indexes of all projects. */
	public static PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllLogIndexes(indexLayer, LogServiceUtils::getGlobalJavaScriptErrorLogIndex,
				LogServiceUtils::getProjectJavaScriptErrorLogIndex);
	}

	/**
	 * Returns the worker log digest index of each of the given projects (the global one for the maintenance
	 * project).
	 */
	public static Map<PublicProjectId, WorkerLogDigestIndexBase> getDigestIndexesForProjects(IndexLayer indexLayer,
			List<PublicProjectId> projectIds) throws StorageException {
		Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes = new HashMap<>();
		for (PublicProjectId projectId : projectIds) {
			if (SchedulingConstants.isMaintenance(projectId)) {
				digestIndexes.put(projectId, indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class));
			} else {
				digestIndexes.put(projectId,
						indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, projectId));
			}
		}
		return digestIndexes;
	}

	/** Opens the global service log index. */
	public static GlobalServiceLogIndex getGlobalServiceLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalServiceLogIndex.class);
	}

	/** Opens the service log index of the given project. */
	public static ProjectServiceLogIndex getProjectServiceLogIndex(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectServiceLogIndex.class, projectId);
	}

	/** Opens the global worker log index. */
	public static GlobalWorkerLogIndex getGlobalWorkerLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class);
	}

	/** Opens the worker log index of the given project. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId);
	}

	/** Opens the worker log index in the given project storage system. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/** Opens the global critical event (service) log index. */
	public static GlobalCriticalEventServiceLogIndex getGlobalCriticalEventLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalCriticalEventServiceLogIndex.class);
	}

	/** Opens the critical event (service) log index of the given project. */
	public static ProjectCriticalEventServiceLogIndex getProjectCriticalEventLogIndex(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventServiceLogIndex.class, projectId);
	}

	/** Opens the global critical event worker log index. */
	public static GlobalCriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class);
	}

	/** Opens the critical event worker log index of the given project. */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId);
	}

	/** Opens the global interaction log index. */
	public static GlobalInteractionLogIndex getGlobalInteractionLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class);
	}

	/** Opens the interaction log index of the given project. */
	public static ProjectInteractionLogIndex getProjectInteractionLogIndex(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, projectId);
	}

	/** Opens the global JavaScript error log index. */
	public static GlobalJavaScriptErrorLogIndex getGlobalJavaScriptErrorLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalJavaScriptErrorLogIndex.class);
	}

	/** Opens the JavaScript error log index of the given project. */
	public static ProjectJavaScriptErrorLogIndex getProjectJavaScriptErrorLogIndex(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectJavaScriptErrorLogIndex.class, projectId);
	}

	/** Opens the profiler log index, set to the logs of the given profiler. */
	public static GlobalProfilerLogIndex getProfilerLogIndex(IndexLayer indexLayer, UUID profilerId)
			throws StorageException {
		GlobalProfilerLogIndex profilerLogIndex = indexLayer.openGlobalIndex(GlobalProfilerLogIndex.class);
		profilerLogIndex.setProfiler(profilerId);
		return profilerLogIndex;
	}

	private static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> PairList<PublicProjectId, LogIndexBase<SHORT_LOG, DETAIL_LOG>> getAllLogIndexes(
			IndexLayer indexLayer,
			FunctionWithException<IndexLayer, ? extends LogIndexBase<SHORT_LOG, DETAIL_LOG>, StorageException> globalIndexGetter,
			BiFunctionWithException<IndexLayer, InternalProjectId, ? extends LogIndexBase<SHORT_LOG, DETAIL_LOG>, StorageException> projectIndexGetter)
			throws StorageException {
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG, DETAIL_LOG>> result = new PairList<>();
		result.add(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, globalIndexGetter.apply(indexLayer));
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			result.add(project.getPrimaryPublicId(), projectIndexGetter.apply(indexLayer, project.getInternalId()));
		}
		return result;
	}

	/** Returns the entries of all wrapped indexes that match the filter (ignoring its paging), newest first. */
	private static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> List<MatchingEntry<SHORT_LOG, DETAIL_LOG>> getMatchingEntries(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG, DETAIL_LOG> indexes)
			throws StorageException {
		List<MatchingEntry<SHORT_LOG, DETAIL_LOG>> result = new ArrayList<>();
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG, DETAIL_LOG>> projectsAndIndexes = indexes
				.getAllProjectsAndIndexes();
		for (int i = 0; i < projectsAndIndexes.size(); i++) {
			LogIndexBase<SHORT_LOG, DETAIL_LOG> index = projectsAndIndexes.getSecond(i);
			for (SHORT_LOG entry : getMatchingEntries(logFilteringParameters, index)) {
				result.add(new MatchingEntry<>(projectsAndIndexes.getFirst(i), index, entry));
			}
		}
		result.sort(Comparator.comparing((MatchingEntry<SHORT_LOG, DETAIL_LOG> match) -> match.entry()).reversed());
		return result;
	}

	/** Returns the entries of the given index that match the filter (ignoring its paging). */
	private static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> List<SHORT_LOG> getMatchingEntries(
			LogFilteringParameters logFilteringParameters, LogIndexBase<SHORT_LOG, DETAIL_LOG> index)
			throws StorageException {
		Pattern pattern = logFilteringParameters.getFilterPattern();
		List<SHORT_LOG> result = new ArrayList<>();
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			if (!logFilteringParameters.includesLevel(level)) {
				continue;
			}
			for (SHORT_LOG entry : index.getEntries(level, logFilteringParameters.getAfterTimestamp(),
					logFilteringParameters.getBeforeTimestamp())) {
				if (pattern == null || logFilteringParameters.matches(pattern, entry,
						detailsToSearch(logFilteringParameters, index, entry))) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	private static <SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> @Nullable DETAIL_LOG detailsToSearch(
			LogFilteringParameters logFilteringParameters, LogIndexBase<SHORT_LOG, DETAIL_LOG> index, SHORT_LOG entry)
			throws StorageException {
		if (!logFilteringParameters.isSearchDetails()) {
			return null;
		}
		return index.getDetailedLog(entry.getId());
	}

	/** Returns the page of the given (sorted) matches that the filter's start index and maximum select. */
	private static <T> List<T> getPage(LogFilteringParameters logFilteringParameters, List<T> matches) {
		int start = (int) Math.min(logFilteringParameters.getStartIndex(), matches.size());
		int end = matches.size();
		if (logFilteringParameters.getMaxEntries() > 0) {
			end = Math.min(end, start + logFilteringParameters.getMaxEntries());
		}
		return matches.subList(start, end);
	}

	/**
	 * Sets on the worker log entries among the given ones the timestamps of all runs with the same digest, from the
	 * digest index of their project.
	 */
	private static void addOccurrences(List<? extends MatchingEntry<?, ?>> entries, LogIndexesWrapper<?, ?> indexes)
			throws StorageException {
		ListMap<PublicProjectId, ShortWorkerLog> workerLogsByProject = new ListMap<>();
		for (MatchingEntry<?, ?> match : entries) {
			if (match.entry() instanceof ShortWorkerLog workerLog && indexes.getDigestIndex(match.project()) != null) {
				workerLogsByProject.add(match.project(), workerLog);
			}
		}
		for (PublicProjectId project : workerLogsByProject.getKeys()) {
			List<ShortWorkerLog> workerLogs = workerLogsByProject.getCollection(project);
			ListMap<Long, Long> occurrences = indexes.getDigestIndex(project).getOccurrences(workerLogs);
			for (ShortWorkerLog workerLog : workerLogs) {
				workerLog.setOccurrences(occurrences.getCollectionOrEmpty(workerLog.getTimestamp()));
			}
		}
	}

	/** An entry matching a log filter, with the index it was read from and the project of that index. */
	private record MatchingEntry<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase>(
			PublicProjectId project, LogIndexBase<SHORT_LOG, DETAIL_LOG> index, SHORT_LOG entry) {
	}
}
