/*
 * Checks a pre-commit upload against the server's configured limits and collects every violation
 * instead of stopping at the first. getLimitViolations reads the limit option and runs the
 * file-count, file-size and per-user time checks in that order. Each check appends to one shared
 * list, which is returned; an empty list means the upload is allowed. Only in that case is the
 * upload time recorded for the user and project. The time check reads that value on the next call,
 * so a rejected upload does not restart the waiting period.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class PreCommitLimitsChecker {

	/**
	 * The time check reads the stored time before this method writes a new one, so a request is
	 * compared with the previous accepted upload and never with itself.
	 */
	public static List<PreCommit3ErrorDetail> getLimitViolations(String currentUser, PublicProjectId project,
			PreCommitUploadData data,
			GlobalStorageSystem globalStorage) throws StorageException {

		// A deletion-only upload returns before any index is opened, so it neither counts against
		// the limits nor updates the last-upload time.
		if (data.isDeletionOnlyUpload()) {
			// Deleting files does not count towards the limits.
			return Collections.emptyList();
		}

		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		// The server-limits endpoint reads the same option key, so clients see the limits enforced
		// here.
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption(
				"precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);
		List<PreCommit3ErrorDetail> limitViolationMessages = new ArrayList<>();
		checkFileCountLimit(data, limits, limitViolationMessages);
		checkFileSizeLimit(data, limits, limitViolationMessages);

		PreCommitUserInfoIndex userInfoIndex = globalStorage.openGlobalIndex(PreCommitUserInfoIndex.class);
		checkTimeLimit(limits, currentUser, project, userInfoIndex, limitViolationMessages);

		// For example, with a 60 s limit, an accepted upload at t=0 s blocks another until t=60 s.
		// A rejected attempt at t=30 s does not push that point back.
		if (limitViolationMessages.isEmpty()) {
			// Remember the upload time so the time limit applies to later requests
			userInfoIndex.setLastUpload(currentUser, project, DateTimeUtils.now().toEpochMilli());
		}

		return limitViolationMessages;
	}

	private static void checkTimeLimit(PreCommitLimitsOption limits, String currentUser, PublicProjectId project,
			PreCommitUserInfoIndex userInfoIndex, List<PreCommit3ErrorDetail> detailedErrors)
			throws StorageException {
		OptionalLong lastPreCommit = userInfoIndex.getLastUpload(currentUser, project);
		if (!lastPreCommit.isPresent()) {
			// Every user may use one Pre-Commit on every project before the limit becomes active
			return;
		}

		Instant now = DateTimeUtils.now();
		Duration durationSinceLastProcessedRequest = Duration
				.between(Instant.ofEpochMilli(lastPreCommit.getAsLong()), now);

		Duration timeLimit = Duration.ofSeconds(limits.timeLimit);
		// compareTo below zero means strictly less. With timeLimit 60 and a last upload 45.7 s
		// ago, 45.7 < 60 adds an error that reports 45 seconds, because getSeconds truncates. At
		// exactly 60 s the request passes.
		if (durationSinceLastProcessedRequest.compareTo(timeLimit) < 0) {
			String message = "Pre-Commit is limited to use every " + limits.timeLimit + "s. You used it last time for "
					+ project + " " + durationSinceLastProcessedRequest.getSeconds() + " seconds ago.";
			detailedErrors.add(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.USER_TIME_LIMIT,
					message, true));
		}
	}

	private static void checkFileSizeLimit(PreCommitUploadData data, PreCommitLimitsOption limits,
			List<PreCommit3ErrorDetail> detailedErrors) {
		// fileSize is a configured data-size string, parsed into bytes on every call.
		long fileSizeInBytes = FileSystemUtils.parseDataSize(limits.fileSize);

		for (Map.Entry<String, String> file : data.getUniformPathToContentMap().entrySet()) {
			// Size is counted in UTF-8 bytes, not characters, so a file of 1,000 two-byte
			// characters counts as 2,000 bytes.
			int size = file.getValue().getBytes(StandardCharsets.UTF_8).length;
			if (size > fileSizeInBytes) {
				// Bytes are divided by 1000 for display, so 2,500,000 bytes reads as 2500.0 kB.
				// Each oversized file gets its own error tied to its path.
				String message = "File " + file.getKey() + " is with " + size / 1000.0
						+ " kB too large. The maximum allowed filesize is " + limits.fileSize + ".";
				detailedErrors.add(PreCommit3ErrorDetail.createErrorForFile(EPrecommit3ErrorType.FILE_SIZE_LIMIT,
						message, file.getKey(), true));
			}
		}
	}

	private static void checkFileCountLimit(PreCommitUploadData data, PreCommitLimitsOption limits,
			List<PreCommit3ErrorDetail> detailedErrors) {
		int count = data.getUniformPathToContentMap().size();
		// The comparison is strictly greater: with a limit of 50, exactly 50 files pass and 51
		// produce one error.
		if (count > limits.fileCount) {
			String message = "Too many files. This Pre-Commit contains " + count
					+ " added or modified files, but only " + limits.fileCount + " are allowed.";
			detailedErrors.add(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.FILE_COUNT_LIMIT,
					message, true));
		}
	}
}
