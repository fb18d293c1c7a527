/*
 * Walks a directory tree once, at construction, and counts per lowercased file extension how many
 * regular files pass the include/exclude patterns and how many lines of code they hold. The
 * constructor builds the pattern matcher before the walk because the walk's filter reads it.
 * createFileSummary then fills the two counters, which both use the extension as key.
 * getLinesOfCodeAndNumberOfFiles joins the finished counters into one list sorted by lines of code
 * and can be called any number of times.
 */
package com.melnevo.service.audit.file_summary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.structure.LOCAnalyzer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class FileSummary {

	/** Matcher for the include and exclude patterns, applied to paths relative to the summarized directory. */
	protected IncludeExcludeAntPatternSupport patternMatcher;

	/** Contains the total lines of code for each file extension. */
	private final CounterSet<String> linesOfCodeMap;

	/** Contains the number of files for each file extension. */
	private final CounterSet<String> numberOfFiles;

	public FileSummary(String path, List<String> includes, List<String> excludes) throws IOException {
		patternMatcher = new IncludeExcludeAntPatternSupport(false, includes, excludes);

		this.linesOfCodeMap = new CounterSet<>();
		this.numberOfFiles = new CounterSet<>();
		// Must stay last: the walk filters through patternMatcher and increments both counters, so
		// all three must already exist.
		createFileSummary(path);
	}

	/**
	 * Return pairs of {@code extensions} to {@link FileSummaryInfoRecord} from most lines of code to least.
	 */
	public PairList<String, FileSummaryInfoRecord> getLinesOfCodeAndNumberOfFiles() {
		PairList<String, FileSummaryInfoRecord> linesOfCodeAndNumberOfFiles = new PairList<>(linesOfCodeMap.getKeys().size());
		for (String fileType : linesOfCodeMap.getKeys()) {
			FileSummaryInfoRecord fileSummaryInfo = new FileSummaryInfoRecord(numberOfFiles.getValue(fileType), linesOfCodeMap.getValue(fileType));
			linesOfCodeAndNumberOfFiles.add(fileType, fileSummaryInfo);
		}
		// Sorts descending by lines of code, so java at 300 comes before yml at 50. Both counters
		// are incremented together for every file, so each key of linesOfCodeMap also has a file
		// count.
		linesOfCodeAndNumberOfFiles.sort(Comparator.comparing(entry -> ((FileSummaryInfoRecord) entry.getSecond()).linesOfCode, Comparator.reverseOrder()));
		return linesOfCodeAndNumberOfFiles;
	}

	private void createFileSummary(String directoryName) throws IOException {
		Path directory = Paths.get(directoryName);
		if (!Files.isDirectory(directory)) {
			throw new IOException("The path " + directory + " does not denote an existing directory!");
		}
		// Each path is relativized before matching, so a file /repo/src/A.java under /repo is
		// tested by its path relative to the directory (src/A.java) and patterns never see the
		// directory prefix.
		try (Stream<Path> paths = Files.walk(directory).filter(Files::isRegularFile)
				.filter(path -> isIncludedInSummary(directory.relativize(path)))) {
			paths.forEach(path -> {
				try {
					// Lowercasing puts Main.JAVA and util.java under the same key "java".
					String fileType = FileSystemUtils.getFileExtension(path.toFile()).toLowerCase();
					int loc = calculateLinesOfCode(path);
					linesOfCodeMap.inc(fileType, loc);
					numberOfFiles.inc(fileType);
				} catch (IOException ex) {
					// The forEach lambda cannot throw checked exceptions, so the IOException is
					// wrapped here and unwrapped in the catch below, and callers still get the
					// original IOException.
					throw new UncheckedIOException(ex);
				}
			});
		} catch (UncheckedIOException e) {
			throw (IOException) e.getCause();
		}
	}

	private boolean isIncludedInSummary(Path relativePath) {
		return patternMatcher.isIncluded(relativePath.toString());
	}

	private static int calculateLinesOfCode(Path path) throws IOException {
		// ISO-8859-1 maps every byte to a character, so files in any encoding can be read without
		// a decoding error.
		Charset charset = StandardCharsets.ISO_8859_1;
		try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
			return LOCAnalyzer.countLoc(reader);
		}
	}

	public record FileSummaryInfoRecord(
			@JsonProperty("numberOfFiles") int numberOfFiles,
			@JsonProperty("linesOfCode") int linesOfCode) {
	}
}
