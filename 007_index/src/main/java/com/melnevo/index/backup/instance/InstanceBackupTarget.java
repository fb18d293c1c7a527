/*
 * Reads a backup from a remote instance through a Retrofit API client and buffers it in a local
 * file. The constructor strips the "ts+" prefix, uses the rest as the client's base URL and keeps
 * the last path segment as the backup id, which only appears in messages. validate sends HEAD
 * requests to "status" and "download", and writeToTemporaryFile polls "status" until the export
 * succeeds, then streams "download" into the given file. Writing and deleting do nothing or throw,
 * and listing the location always yields an empty list.
 */
package com.melnevo.index.backup.instance;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;

/**
 * Backup target that backups from a remote Melnevo instance using the "new" ("ts+") backup mechanism. This waits
 * until the backup export has been created on the remote Melnevo instance and then downloads it. Thereby, it buffers
 * the backup on disk before ingesting it.
 */
public class InstanceBackupTarget extends ReadCachedBackupTargetBase {

	public static final String PREFIX = "ts+";

	private final IBackupExportService exportService;

	private final String backupId;

	/** Constructor. */
	public InstanceBackupTarget(URI uri, InstanceCredentials instanceCredentials, Logger interactionLogger)
			throws StorageException {
		String uriString = uri.toString();
		if (!uriString.startsWith(PREFIX)) {
			throw new StorageException("InstanceBackupTarget uri needs to start with %s.".formatted(PREFIX));
		}
		String instanceUrl = uriString.substring(PREFIX.length());
		backupId = instanceUrl.substring(instanceUrl.lastIndexOf('/') + 1);
		// Every call is authenticated with the credentials' username and API token, and the
		// interaction logger is passed on to the client.
		exportService = Retrofit.builder(instanceUrl)
				.withBasicNTLMAuthentication(instanceCredentials.getUsername(),
						instanceCredentials.getApiToken()).withInteractionLogger(interactionLogger)
				.create(IBackupExportService.class);
	}

	@Override
	public String validate() {
		try {
			// The status HEAD is checked before the download HEAD, so an auth failure on both is
			// reported for the status; only 401 and 403 count as failures, so codes such as 404 or
			// 500 pass validation.
			Response<Void> statusResponse = exportService.getStatusHead().execute();
			int statusResponseCode = statusResponse.code();
			if (isNotAuthenticated(statusResponseCode)) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			Call<Void> downloadHead = exportService.getDownloadHead();
			Response<Void> response = downloadHead.execute();
			if (isNotAuthenticated(response.code())) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
		} catch (IOException e) {
			// An IOException from either request ends up here, so the caller cannot tell which
			// request failed.
			return "The remote melnevo instance is not reachable.";
		}
		return null;
	}

	private static boolean isNotAuthenticated(int code) {
		return code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			// The download only starts after the export reports SUCCESS; the ServiceCallException
			// is wrapped because this method may only throw IOException.
			waitForBackupToFinishAtRemote();
		} catch (ServiceCallException e) {
			throw new IOException(e);
		}

		// try-with-resources closes the response stream and the file even when the copy fails.
		try (InputStream input = readBackupFromRemote(); FileOutputStream output = new FileOutputStream(temporaryFile)) {
			FileSystemUtils.copy(input, output);
		}
	}

	private void waitForBackupToFinishAtRemote() throws ServiceCallException {
		// The number of polls has no limit: the loop ends only by returning on SUCCESS or by
		// throwing on FAILURE, an unknown status or an interrupt.
		while (true) {
			EBackupStatus status = exportService.getStatus().getStatus();
			switch (status) {
			case IN_PROGRESS:
				waitForBackupExport();
				break;
			case FAILURE:
				throw new ServiceCallException("Backup could not be created at the remote instance.");
			case SUCCESS:
				return;
			default:
				throw new ServiceCallException("Unknown status '" + status.name() + "'.");
			}
		}
	}

	private static void waitForBackupExport() throws ServiceCallException {
		// we simply sleep until the backup has been created
		try {
			// Each poll of a running export waits 10000 ms, that is 10 seconds.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// if the current thread has been interrupted, waiting is aborted with an exception
			throw new ServiceCallException(e);
		}
	}

	private InputStream readBackupFromRemote() throws IOException {
		// A non-2xx response or a missing body both lead to the IOException below; on success the
		// caller owns the returned stream and must close it.
		Response<ResponseBody> response = exportService.download().execute();
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				return body.byteStream();
			}
		}
		throw new IOException("The backup could not be downloaded from the remote instance");
	}

	@Override
	public void deleteBackupFile() {
		// Deleting external files is not supported
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Deleting external files is not supported
	}

	/**
	 * Remote API for interacting with the backup export feature
	 */
	private interface IBackupExportService extends IRetrofitApi {
		/**
		 * Paths are relative and resolve against the instance URL given to the Retrofit builder.
		 */
		@GET("status")
		BackupExportStatus getStatus() throws ServiceCallException;

		@HEAD("status")
		Call<Void> getStatusHead();

		@GET("download")
		@Streaming
		Call<ResponseBody> download();

		@HEAD("download")
		Call<Void> getDownloadHead();
	}

}
