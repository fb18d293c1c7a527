package com.melnevo.index.backup.instance;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupReadProgressListener;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.waiting.IConditionResult;
import org.solmerio.lib.commons.waiting.WaitResult;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;

/**
 * A backup target that reads a backup from a remote Melnevo instance via its API. Backups can only be read from a
 * remote instance, not written to it.
 */
public class InstanceBackupTarget extends ReadCachedBackupTargetBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marker of remote melnevo backup uris */
	public static final String PREFIX = "ts+";

	/** How long to wait for the remote backup to complete. */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofHours(24);

	/** How often to check the remote backup status. */
	private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(10);

	/** How often a download is attempted before giving up. */
	private static final int DEFAULT_MAX_DOWNLOAD_ATTEMPTS = 3;

	/** Buffer size used to copy the downloaded backup to the temporary file. */
	private static final int DOWNLOAD_BUFFER_SIZE = 8192;

	private final String backupId;

	private final IBackupExportService exportService;

	private final Duration timeout;
	private final Duration pollInterval;
	private final int maxDownloadAttempts;

	private final ICancelable cancelable;
	private final IBackupReadProgressListener progressListener;

	/** The most recent progress message reported, used to avoid reporting the same message repeatedly. */
	private @Nullable String lastReportedProgressMessage;

	public InstanceBackupTarget(
			URI uri, InstanceCredentials instanceCredentials, Logger interactionLogger, ICancelable cancelable,
			IBackupReadProgressListener progressListener
	) throws StorageException {
		// The URI must start with the prefix or construction fails with a StorageException.
		String backupIdString = uri.toString();
		if (!backupIdString.startsWith(PREFIX)) {
			throw new StorageException(
					"InstanceBackupTarget uri needs to start with %s.".formatted(PREFIX)
			);
		}

		backupIdString = backupIdString.substring(PREFIX.length());

		this.backupId = backupIdString.substring(backupIdString.lastIndexOf('/') + 1);
		// The Retrofit base URL is everything after the prefix, so the relative endpoints "status"
		// and "download" resolve under it.
		exportService = Retrofit.builder(backupIdString)
				.withBasicNTLMAuthentication(instanceCredentials.getUsername(), instanceCredentials.getApiToken())
				.withInteractionLogger(interactionLogger).create(IBackupExportService.class);
		this.timeout = DEFAULT_TIMEOUT;
		this.pollInterval = DEFAULT_POLL_INTERVAL;
		this.maxDownloadAttempts = DEFAULT_MAX_DOWNLOAD_ATTEMPTS;
		this.cancelable = cancelable;
		this.progressListener = progressListener;
	}

	/**
	 * Test constructor that allows short timeouts, poll intervals and attempt counts instead of
	 * the defaults.
	 */
	@TestOnly
	InstanceBackupTarget(
			String backupId, IBackupExportService exportService, Duration timeout, Duration pollInterval,
			int maxDownloadAttempts, ICancelable cancelable, IBackupReadProgressListener progressListener
	) {
		this.backupId = backupId;
		this.exportService = exportService;
		this.timeout = timeout;
		this.pollInterval = pollInterval;
		this.maxDownloadAttempts = maxDownloadAttempts;
		this.cancelable = cancelable;
		this.progressListener = progressListener;
	}

	/**
	 * Checks the authentication by probing both the status and the download endpoint with HTTP HEAD requests, instead
	 * of GET requests. This validates authorization without needing to download the entire backup or the backup
	 * status.
	 */
	@Override
	public String validate() {
		// Returns null when both HEAD probes pass; only 401 and 403 count as failures, so any
		// other status, including 404 or 500, passes validation.
		try {
			int statusCode = exportService.getStatusHead().execute().code();
			if (isNotAuthenticated(statusCode)) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			statusCode = exportService.getDownloadHead().execute().code();
			if (isNotAuthenticated(statusCode)) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
		} catch (IOException e) {
			return "The remote melnevo instance is not reachable.";
		}
		return null;
	}

	private static boolean isNotAuthenticated(int statusCode) {
		return statusCode == 401 || statusCode == 403;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// The download starts only after the remote status reports success; waiting throws first
		// on failure, timeout or cancellation.
		waitForBackupToFinishAtRemote();
		downloadWithRetry(temporaryFile);
	}

	/**
	 * Downloads the remote backup and copies it into the local temporary file, attempting the download up to
	 * {@link #maxDownloadAttempts} times. Each retry re-downloads the backup from scratch.
	 */
	private void downloadWithRetry(File temporaryFile) throws IOException {
		reportProgressIfChanged("Downloading the backup from the remote instance...");
		@Nullable IOException lastException = null;
		// With maxDownloadAttempts of 3, attempts 1 to 3 run; zero or a negative value skips the
		// loop and fails at once with a null cause.
		for (int attempt = 1; attempt <= maxDownloadAttempts; attempt++) {
			// Checked before each attempt so a cancel during a failed attempt stops further
			// retries.
			throwIfCanceled();
			try {
				downloadToFile(temporaryFile);
				return;
			} catch (BackupImportCanceledException e) {
				// Canceled downloads must not be retried.
				throw e;
			} catch (IOException e) {
				// Re-downloading the backup from scratch discards already downloaded parts, so a failed attempt is
				// not resumed from where it stopped.
				lastException = e;
				LOGGER.warn(
						"Download of remote backup {} failed (attempt {} of {}).", backupId, attempt,
						maxDownloadAttempts, e
				);
				reportProgressIfChanged(
						"Download of the remote backup failed (attempt " + attempt + " of " + maxDownloadAttempts
								+ "), retrying: " + e.getMessage()
				);
			}
		}
		// Only the last failure is attached as the cause; earlier ones are only logged.
		throw new IOException(
				"Failed to download remote backup " + backupId + " after " + maxDownloadAttempts + " attempts.",
				lastException
		);
	}

	/** Downloads the remote backup into the given temporary file, checking for cancellation. */
	private void downloadToFile(File temporaryFile) throws IOException {
		// FileOutputStream truncates the file, so each retry overwrites partial data from a
		// previous attempt.
		try (InputStream input = readBackupFromRemote(); FileOutputStream output = new FileOutputStream(temporaryFile)) {
			copyAbortingWhenCanceled(input, output);
		}
	}

	/** Copies all data from the input stream to the output stream, but aborts as soon as the import is canceled. */
	private void copyAbortingWhenCanceled(
			InputStream input, OutputStream output
	) throws IOException {
		byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
		// The cancel check runs once per buffer of up to 8192 bytes, so cancellation stops within
		// one chunk.
		int read = input.read(buffer);
		while (read != -1) {
			throwIfCanceled();
			output.write(buffer, 0, read);
			read = input.read(buffer);
		}
	}

	/** Throws a {@link BackupImportCanceledException} if the import has been canceled. */
	private void throwIfCanceled() throws BackupImportCanceledException {
		if (cancelable.isCanceled()) {
			throw new BackupImportCanceledException();
		}
	}

	/**
	 * Reports the given progress message via the {@link IBackupReadProgressListener}, unless it is identical to the
	 * message reported previously.
	 */
	private void reportProgressIfChanged(String message) {
		// Equality against null is false, so the first message is always reported.
		if (message.equals(lastReportedProgressMessage)) {
			return;
		}
		lastReportedProgressMessage = message;
		progressListener.reportProgress(message);
	}

	private void waitForBackupToFinishAtRemote() throws IOException {
		// Cancellation is reported as terminated instead of throwing, so the wait ends and the
		// check after it converts it to BackupImportCanceledException.
		WaitResult<?> result = WaitUtil.condition(() -> {
					if (cancelable.isCanceled()) {
						return IConditionResult.terminated("Backup import was canceled.");
					}
					try {
						EBackupStatus status = exportService.getStatus().getStatus();
						return switch (status) {
							case SUCCESS -> IConditionResult.fulfilled("backup completed successfully");
							case FAILURE ->
									IConditionResult.terminated("Backup could not be created at the remote instance.");
							case IN_PROGRESS -> {
								reportProgressIfChanged("Waiting for the backup to be created at the remote instance...");
								yield IConditionResult.pending("Backup still in progress", "backup to complete");
							}
						};
					} catch (ServiceCallException e) {
						// Non-retryable errors end the wait immediately rather than polling until
						// the 24-hour timeout.
						if (!isRetryable(e)) {
							return IConditionResult.terminated(
									"Status check failed with a non-retryable error: " + e.getMessage());
						}
						LOGGER.warn("Failed to check remote backup status, will retry: {}", e.getMessage());
						reportProgressIfChanged(
								"Could not check the status of the remote backup, will retry: " + e.getMessage()
						);
						// Retryable status failures keep the wait pending, so polling continues
						// every poll interval until success or timeout.
						return IConditionResult.pending("Status check failed: " + e.getMessage(), "backup to complete");
					}
				}).asWaitingFor("remote backup to complete")
				.timeout(timeout)
				.pollInterval(pollInterval)
				.continueSilentlyOnTimeoutOrInterrupt()
				.execute();

		// Checked before the result so a canceled wait raises the cancel exception, not a generic
		// IOException.
		throwIfCanceled();
		if (!result.isSuccess()) {
			throw new IOException("Waiting for remote backup failed: " + result);
		}
	}

	/**
	 * Whether a failed status check should be retried. Without an HTTP response, the shared
	 * {@link HttpRequestRetryPolicy} decides based on the underlying exception; otherwise request timeouts, rate limits
	 * and server errors are retried.
	 */
	private static boolean isRetryable(ServiceCallException exception) {
		int statusCode = exception.getStatusCode();
		// A status code of 0 means no HTTP response arrived.
		if (statusCode == 0) {
			// No HTTP response received, inspect the underlying exception instead.
			return exception.getCause() instanceof IOException ioException
					&& HttpRequestRetryPolicy.SYSTEM_DEFAULT.isExceptionToRetry(ioException);
		}
		// Only 408, 429 and 5xx are retried; other client errors like 401 or 404 are not.
		return statusCode == 408 || statusCode == 429 || statusCode >= 500;
	}

	private InputStream readBackupFromRemote() throws IOException {
		Response<ResponseBody> response = exportService.download().execute();
		// A successful response without a body is treated like an error and falls through to the
		// error message.
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				return body.byteStream();
			}
		}
		// The error body is closed by try-with-resources even though an exception is always
		// thrown.
		try (ResponseBody responseBody = response.errorBody()) {
			String errorMessage = "The backup could not be downloaded from the remote instance." + "\nError "
					+ response.code() + ": " + response.message();
			if (responseBody != null) {
				errorMessage += "\n" + responseBody.string();
			}

			throw new IOException(errorMessage);
		}
	}

	@Override
	public void deleteBackupFile() {
		// cannot delete backups at the remote instance that way, backup has to be deleted in the remote instance
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// do nothing
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// do nothing
	}

	interface IBackupExportService extends IRetrofitApi {

		@GET("status")
		BackupExportStatus getStatus() throws ServiceCallException;

		/**
		 * Issues an HTTP HEAD request against the status endpoint instead of downloading the full backup status via
		 * GET. Used only to validate the user credentials.
		 */
		@HEAD("status")
		Call<Void> getStatusHead();

		@GET("download")
		@Streaming
		Call<ResponseBody> download();

		/**
		 * Issues an HTTP HEAD request against the download endpoint instead of downloading the full backup via GET. Used
		 * only to validate the user credentials.
		 */
		@HEAD("download")
		Call<Void> getDownloadHead();
	}

}
