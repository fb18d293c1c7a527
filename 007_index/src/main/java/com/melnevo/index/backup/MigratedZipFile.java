/*
 * Wraps a ZIP file so that entry names are rewritten on the fly by a list of EBackupZipFileVersion
 * migrations while the entries are iterated. getEntries hands out an iterator that sends each
 * entry through migrateEntry, and migrateEntry sends the entry's name through getMigratedPath. An
 * entry whose name does not change is returned as it is, while any other entry is copied under its
 * new name. Reading entry content and closing the file go straight to the wrapped ZipFile.
 */
package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Wrapper for {@link ZipFile} that migrates all the entries on the fly
 */
public class MigratedZipFile implements AutoCloseable {

    private final ZipFile delegate;
    /**
     * Applied in list order, and each migration receives the previous one's output, so the order
     * of this list changes the final names.
     */
    private final List<EBackupZipFileVersion> backupFileVersions;

    public MigratedZipFile(ZipFile delegate, List<EBackupZipFileVersion> backupFileVersions) {
        this.delegate = delegate;
        this.backupFileVersions = backupFileVersions;
    }

    public Iterable<ZipArchiveEntry> getEntries() {
        // The lambda asks the delegate for a fresh enumeration on every iterator() call, so the
        // returned Iterable can be traversed more than once.
        return () -> new MigratingZipArchiveEntryIterator(delegate.getEntries());
    }

    public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
        return delegate.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    private ZipArchiveEntry migrateEntry(ZipArchiveEntry unmigratedEntry) {
        CCSMAssert.isNotNull(unmigratedEntry, () -> String.format("Expected \"%s\" to be not null", "unmigratedEntry"));

        String unmigratedEntryName = unmigratedEntry.getName();
        String migratedEntryName = getMigratedPath(unmigratedEntryName);

        // fast return in case there is no migration
        if (unmigratedEntryName.equals(migratedEntryName)) {
            return unmigratedEntry;
        }

        try {
            return new MigratedZipArchiveEntry(unmigratedEntry, migratedEntryName);
        } catch (ZipException e) {
            // A ZipException raised while renaming is turned into an assertion failure instead of
            // being thrown to the caller.
            return (ZipArchiveEntry) CCSMAssert.fail("Could not migrate entry from %s to %s".formatted(unmigratedEntryName, migratedEntryName), e);
        }
    }

    private String getMigratedPath(String unmigratedPath) {
        String migratedPath = unmigratedPath;
        for (EBackupZipFileVersion backupFileVersion : backupFileVersions) {
            // With versions A then B, a path p becomes B.migrate(A.migrate(p)), and an empty list
            // leaves p unchanged.
            migratedPath = backupFileVersion.migrate(migratedPath);
        }
        return migratedPath;
    }

    private static final class MigratedZipArchiveEntry extends ZipArchiveEntry {

        public MigratedZipArchiveEntry(ZipArchiveEntry entry, String migratedName) throws ZipException {
            // The copy constructor takes over the original entry's attributes, and only the name
            // is replaced afterwards.
            super(entry);
            setName(migratedName);
        }
    }

    private class MigratingZipArchiveEntryIterator implements Iterator<ZipArchiveEntry> {

        private final Enumeration<ZipArchiveEntry> entries;

        public MigratingZipArchiveEntryIterator(Enumeration<ZipArchiveEntry> entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {
            return entries.hasMoreElements();
        }

        @Override
        public ZipArchiveEntry next() {
            // Migration happens lazily, one entry per next() call.
            return migrateEntry(entries.nextElement());
        }
    }
}
