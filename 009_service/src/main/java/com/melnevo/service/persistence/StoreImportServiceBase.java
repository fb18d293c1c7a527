/*
 * Loads every readable regular file of a directory into the store that carries the file's name,
 * and returns a plain-text log of the entry counts.
 */
package com.melnevo.service.persistence;

import com.melnevo.service.base.ApiBase;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public abstract class StoreImportServiceBase extends ApiBase {

	/** Import the existing stores. */
	protected static String importStores(String storeDirectory,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		File directory = new File(storeDirectory);
		printWriter.println("Importing from " + directory.getAbsolutePath());
		try {

			File[] listFiles = directory.listFiles();
			// listFiles returns null when the path is not a directory or cannot be listed; that
			// case fails with a StorageException instead of being written into the report.
			if (listFiles == null) {
				throw new StorageException("Not a valid directory: "
						+ directory);
			}

			for (File file : listFiles) {
				// Subdirectories and unreadable files are skipped without a line in the report.
				if (file.isFile() && file.canRead()) {
					String storeName = file.getName();

					try (DataInputStream inputStream = new DataInputStream(
						FileSystemUtils.autoDecompressStream(
							new BufferedInputStream(new FileInputStream(file))))) {
						int count = StorageUtils.importStore(globalStorageSystem
							.openStore(storeName), inputStream);
						printWriter
							.println("Read " + count + " entries for " + storeName);
					}
				}
			}
		} catch (IOException e) {
			// An IOException ends the import of the remaining files, and its stack trace goes into
			// the returned text instead of being thrown.
			e.printStackTrace(printWriter);
		}
		printWriter.close();
		return stringWriter.toString();
	}

}
