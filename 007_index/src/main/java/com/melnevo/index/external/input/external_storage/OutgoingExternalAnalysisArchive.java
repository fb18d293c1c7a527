/*
 * Packs a session's reports into an in-memory zip and works out the storage path it should be
 * uploaded to. The constructor builds the path from the session and project configuration, then
 * writes the zip into a byte buffer through a byte counter, keeping both the bytes and the counted
 * size. Each call to getDataStream returns a fresh stream over that same buffer.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.StreamUtils;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Archives the reports of a session so they can be sent through the {@link ExternalStorageBackend}.
 */
@NullMarked
public class OutgoingExternalAnalysisArchive implements IOutgoingExternalAnalysisArchive {
    private final String targetPath;
    /**
     * The whole archive is held in memory, so its size is bounded by the heap.
     */
    private final byte[] content;
    private final long dataSize;

    public OutgoingExternalAnalysisArchive(
            ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration,
            Collection<ExternalAnalysisImportInfoReport> reports
    ) throws IOException {
        targetPath = buildTargetPath(session, projectConfiguration);
        try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
            // The size is the count returned by the counter wrapped around writeArchive, not taken
            // from the buffer afterwards.
            dataSize = StreamUtils.writeWithByteCounter(contentStream, stream -> writeArchive(reports, stream));
            content = contentStream.toByteArray();
        }
    }

    @Override
    public InputStream getDataStream() {
        // Each call creates a new stream positioned at the start, so the archive can be read more
        // than once, for example when an upload is retried.
        return new ByteArrayInputStream(content);
    }

    @Override
    public long getDataSize() {
        return dataSize;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Layout is <code>&lt;upload path prefix&gt;/&lt;external storage project mapping id&gt;/(__revisions__/&lt;revision&gt;
     * | __branches__/&lt;branch&gt;/__timestamps__/&lt;timestamp&gt;)/__partitions__/&lt;partition&gt;/__reports__/&lt;session
     * id&gt;.zip</code>; empty elements are left out.
     */
    private static String buildTargetPath(
            ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration
    ) {
        List<String> pathElements = new ArrayList<>();
        // The chosen external storage must exist
        ExternalStorageBackend externalStorage = Objects.requireNonNull(session.getTargetStorage());
        // Slashes are stripped from both ends so the later join does not produce doubled
        // separators, e.g. "/uploads/" becomes "uploads".
        pathElements.add(StringUtils.strip(externalStorage.uploadPathPrefix(), "/"));
        pathElements.add(projectConfiguration.getExternalStorageProjectMappingId().toString());
        // A non-empty revision takes precedence, and the branch and timestamp of the commit are
        // then ignored.
        if (!StringUtils.isEmpty(session.getRevision())) {
            pathElements.addAll(buildRevisionBasedTargetPath(Objects.requireNonNull(session.getRevision())));
        } else {
            pathElements.addAll(getTimestampAndBranchBasedTargetPathElements(session.getCommit()));
        }
        pathElements.addAll(
                List.of("__partitions__", session.getPartition(), "__reports__", session.getSessionId() + ".zip")
        );
        // Empty elements such as an empty prefix or partition are dropped before joining. For
        // example, prefix "", mapping id 7, revision "abc", partition "p" and session "s" give
        // "7/__revisions__/abc/__partitions__/p/__reports__/s.zip".
        return pathElements.stream().filter(Predicate.not(StringUtils::isEmpty)).collect(Collectors.joining("/"));
    }

    private static List<String> getTimestampAndBranchBasedTargetPathElements(CommitDescriptor commit) {
        return List.of("__branches__", commit.getBranchName(), "__timestamps__", Long.toString(commit.getTimestamp()));
    }

    private static List<String> buildRevisionBasedTargetPath(String revision) {
        return List.of("__revisions__", revision);
    }

    /**
     * Layout is &lt;{@link ExternalAnalysisImportInfoReport#getReportFormat() report format}&gt;/&lt;uniform path
     * with the data hash inserted before the file ending&gt;
     */
    private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reports,
                                     OutputStream stream) throws IOException {
        // Closing the zip stream is what writes the archive's central directory, so the byte count
        // covers the complete file.
        try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
            for (ExternalAnalysisImportInfoReport report : reports) {
                // Make the filename unique so reports with the same uniform path do not overwrite each other in the zip.
                Pair<String, String> pathSplitByFileEnding =
                        StringUtils.splitAtLast(report.getReportUniformPath(), '.');
                long hash = XXHashUtils.xxhash64(report.getData());
                // For example, "a/b.xml" whose data hashes to 42 becomes "a/b_42.xml", stored at
                // "<format>/a/b_42.xml".
                String uniqueReportUniformPath = pathSplitByFileEnding.getFirst() + "_" + hash + "."
                                                 + pathSplitByFileEnding.getSecond();
                ZipFileUtils.writeZipEntry(
                        archive, String.join("/", report.getReportFormat(), uniqueReportUniformPath), report.getData()
                );
            }
        }
    }
}
