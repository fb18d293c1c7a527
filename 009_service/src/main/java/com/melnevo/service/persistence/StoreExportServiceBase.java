/*
 * Writes the stores of a storage system to one gzip-compressed file each and returns a plain-text
 * report. exportStores ensures the directory exists, walks the schema's store names and filters
 * them by the requested set. It passes each remaining name to writeStore, which streams the
 * entries through StorageUtils.exportStore into a file named after the store.
 */
package com.melnevo.service.persistence;

import com.melnevo.service.base.ApiBase;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public abstract class StoreExportServiceBase extends ApiBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Writes a set of stores to files. An empty set exports all stores. */
    protected String exportStores(String storeDirectory, Set<String> stores,
                                    SchemaAwareStorageSystem storageSystem) throws StorageException {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        File directory = new File(storeDirectory);
        try {
            FileSystemUtils.ensureDirectoryExists(directory);

            printWriter.println("Exporting into " + directory.getAbsolutePath());

            SchemaAwareStorageSystem globalStorageSystem = storageSystem;
            for (String storeName : globalStorageSystem.getSchema().getEntryNames()) {
                // An empty set means all stores. Names that are not in the schema are never
                // visited, so they are skipped without notice.
                if (!stores.isEmpty() && !stores.contains(storeName)) {
                    continue;
                }
                writeStore(globalStorageSystem, printWriter, directory, storeName);

            }
            printWriter.close();

        } catch (IOException ex) {
            printWriter.println("Failed to write stores to directory "
                    + directory.getAbsolutePath() + ":"
                    + ex.getMessage());
            LOGGER.error(ex.getMessage(), ex);
        }

        // Also reached after a failure; closing an already closed PrintWriter again has no effect.
        printWriter.close();
        return stringWriter.toString();
    }

    private void writeStore(SchemaAwareStorageSystem globalStorageSystem, PrintWriter printWriter, File directory, String storeName) throws IOException, StorageException {
        // An existing file with the store's name is overwritten. Closing the DataOutputStream also
        // finishes the gzip stream, which needs that close to write its trailer.
        try (DataOutputStream outputStream = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(
            new FileOutputStream(new File(directory, storeName)))))) {
            int count = StorageUtils.exportStore(globalStorageSystem.openStore(storeName), outputStream);
            printWriter.println("Wrote " + count + " entries for " + storeName);
        }
    }
}
