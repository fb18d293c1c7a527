package com.melnevo.index.gitbridge;

import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Static helpers for repository detection, e-mail building and reading entries from ZIP exports.
 */
public class ZipToGitImporterUtils {
    public static final String DOT_GIT_DIR = ".git";

    private static final Logger LOGGER = LogManager.getLogger();

    public static boolean isExisitingRepository(File gitRepositoryLocation) {
        // The repository check is only for a .git entry. Its contents are not checked.
        return new File(gitRepositoryLocation, DOT_GIT_DIR).exists();
    }

    /**
     * Will build a mail adress based on the provided domain and the user name, by converting whitespaces in the
     * username to the string provided as whitespace-replacement.
     *
     * @param userName             The username that will form the local part of the e-mail.
     * @param emailDomain          The domain of the email
     * @param whitespaceReplacement Whitespaces in the user name are replaced by this string
     * @return The full e-mailaddress
     */
    public static String buildEmail(String userName, String emailDomain, String whitespaceReplacement) {
        // Each single whitespace character is replaced on its own, so "A  B" with "." gives
        // "a..b". The replacement is a regex replacement string, so "$" or "\" in it are
        // interpreted.
        String localPart = userName.replaceAll("\\s", whitespaceReplacement);
        // Lowercasing happens after replacement, so an uppercase replacement string is lowercased
        // too. toLowerCase uses the default locale.
        localPart = localPart.toLowerCase();
        return localPart + "@" + emailDomain;
    }

    /**
     * Lookup all entries in the {@code zipFile} that match the given {@code filePattern}.
     *
     * @return A set with the found paths, empty if no files were found.
     */
    public static @NonNull Set<String> findMatchingFilesInExport(Pattern filePattern, ZipFile zipFile) {
        Set<String> matchingZipFileEntries = new HashSet<>();
        Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
        while (zipFileEntries.hasMoreElements()) {
            String zipEntryName = zipFileEntries.nextElement().getName();
            // matches() must cover the whole entry name, not just a prefix or a substring.
            if (filePattern.matcher(zipEntryName).matches()) {
                matchingZipFileEntries.add(zipEntryName);
            }
        }
        return matchingZipFileEntries;
    }

    /**
     * Reads all given xmlFileEntries from the zip and feeds their content to the processor. If an error during
     * the table parsing occurs (e.g. invalid XML), the error is logged and the table is skipped.
     *
     * @param zipFile                 the zipFile to be processed
     * @param xmlFileEntries          a set with xml file addresses within the zip
     * @param processor               the {@link IXmlTableProcessor} to be applied to each xml file entry
     * @param kindOfFileForMessage    descriptor for the kind of file that is processed used in an error message.
     */
    public static void feedEachXmlFileToProcessor(ZipFile zipFile, Set<String> xmlFileEntries,
                                                  IXmlTableProcessor processor,
                                                  String kindOfFileForMessage) {
        for (String entryName : xmlFileEntries) {
            try {
                String content = AbapGitImporterUtils.readXmlContent(zipFile, entryName);
                processor.processXml(content);
            } catch (GitBridgeException e) {
                // Fail gracefully by ignoring the table and just log an error. It is better to index more tables
                // than none at all.
                LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within " +
                        zipFile.getName(), e);
            }
        }
    }

    /**
     * Process xml content, e.g. extract contained data into a data structure
     */
    public interface IXmlTableProcessor {
        void processXml(String xmlContent) throws GitBridgeException;
    }
}
