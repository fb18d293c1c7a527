/*
 * Imports a complete backup zip, including global data, into the running instance by handing it to
 * BackupReader. The import runs to completion on the calling thread and cannot be canceled. A
 * FAILURE status becomes an IOException that carries the status message and every collected log
 * line. A SolmeRioException thrown while reading also becomes an IOException.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Reads complete Melnevo backup file into the running instance (see
 * {@link BackupReader}).
 */
@FileLoader(extension = MelnevoBackupFileLoader.EXTENSION)
public class MelnevoBackupFileLoader implements IFileLoader {

	/**
	 * FileLoaderRegistry lowercases extensions and fails an assertion on a duplicate, so no other
	 * loader can also claim "zip".
	 */
	public static final String EXTENSION = "zip";

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		// Try-with-resources closes the archive on every path, including when the FAILURE branch
		// throws.
		try (ZipFile backupFile = new ZipFile(file)) {
			var backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions, indexLayer,
					FileSystemUtils.getTmpDir(), lockProvider, instanceConfiguration);

			// The never-canceled token and same-thread executor make this call block until the
			// whole import is finished.
			BackupImportStatus status = BackupReader.importBackupData(backupFile, parameters,
					ICancelable.neverCanceled(), IParallelTaskExecutor.sameThread());
			if (status.getStatus() == EBackupStatus.FAILURE) {
				// Each log entry becomes one line such as "[12][WARN] text", formed from time,
				// level and message, and the lines are joined with newlines.
				String logMessages = status.getLogs().stream()
						.map(log -> "[%d][%s] %s".formatted(log.getTime(), log.getLevel(), log.getMessage()))
						.collect(Collectors.joining("\n"));
				throw new IOException("Loading %s failed: %s\nLog messages:\n%s".formatted(file.getAbsolutePath(),
						status.getStatusMessage(), logMessages));
			}
		} catch (SolmeRioException e) {
			throw new IOException("Could not import backup: " + file, e);
		}
		// Reached for any status other than FAILURE, so all other statuses are reported as
		// success.
		return "Successfully loaded: " + file;
	}
}
