/*
 * Hands out unique paths inside a scratch directory that is created under a given existing,
 * writable directory. The constructor checks that directory, then picks an unused cq_N_tmp name
 * and creates it. Later calls pick unused names inside it. One counter feeds both steps, so file
 * numbers continue after the number the directory took.
 */
package com.melnevo.core.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class TempFileFactory {
    private final CanonicalFile tmpBaseDir;
    private final AtomicInteger tempFileCounter = new AtomicInteger(0);

    public TempFileFactory(File tempDir) throws IOException {
        if (!tempDir.exists()) {
            throw new IOException("Temporary directory " + tempDir + " does not exist!");
        }
        if (!tempDir.isDirectory()) {
            throw new IOException("Temporary directory " + tempDir + " exists but is no directory!");
        }
        if (!tempDir.canWrite()) {
            throw new IOException("Temporary directory " + tempDir + " exists but is not writable!");
        }

        // The counter starts at 0, so the base directory is cq_0_tmp unless that path exists, in
        // which case cq_1_tmp and so on are tried.
        tmpBaseDir = createUniqueFile(tempDir, "cq_", "_tmp");
        FileSystemUtils.ensureDirectoryExists(tmpBaseDir);
    }

    public CanonicalFile getTempFile(String prefix, String suffix) {
        try {
            return createUniqueFile(tmpBaseDir, prefix, suffix);
        } catch (IOException e) {
            throw new AssertionError("Could not create temp file: " + e.getMessage(), e);
        }
    }

    /**
     * Only chooses a name: it bumps the counter until the path does not exist, and creates nothing
     * on disk itself.
     */
    private CanonicalFile createUniqueFile(File baseDir, String prefix, String suffix) throws IOException {
        File result;
        do {
            result = new File(baseDir, prefix + tempFileCounter.getAndIncrement() + suffix);
        } while (result.exists());

        return new CanonicalFile(result);
    }

    public CanonicalFile getTemporaryDirectory() {
        return tmpBaseDir;
    }

}
