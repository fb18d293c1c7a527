package com.melnevo.index.ai.tool;

import com.melnevo.index.resource.BasicTokenElementIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Read-only file-search tool using LangChain4j {@link Tool @Tool} annotations, backed by a
 * {@link BasicTokenElementIndex}.
 *
 * <p>Methods:
 * <ul>
 *   <li>{@link #glob(String, String)} - find files whose path matches an ant-style glob pattern</li>
 *   <li>{@link #grep(String, String, EGrepOutputMode, boolean, int, int)} - search file contents by regex</li>
 *   <li>{@link #read(String, int, int)} - read the text of a single file (with line numbers)</li>
 * </ul>
 *
 * <p>All paths are uniform (repository-relative, forward slashes).
 */
@NullMarked
public class FileSearchTool {

	/**
	 * Number of paths to load in one batch when grepping the project via
	 * {@link BasicTokenElementIndex#getTokenElementsByPath}. A batch is the unit of
	 * parallelism: the batch's files are loaded together, scanned, then the next batch follows.
	 */
	private static final int GREP_BATCH_SIZE = 1000;

	/**
	 * Number of batches scanned in parallel by {@link #grep}, clamped between 2 and 8 regardless of
	 * the number of available processors. The backing {@link #GREP_EXECUTOR} is shared across
	 * instances so total grep concurrency stays bounded regardless of how many tools run at once.
	 */
	private static final int GREP_SCAN_THREADS = Math.clamp(Runtime.getRuntime().availableProcessors(), 2, 8);

	/**
	 * Shared executor for all grep scans. A static singleton so that concurrent agent calls don't
	 * each create their own pool; daemon threads so they don't block JVM shutdown.
	 */
	private static final ExecutorService GREP_EXECUTOR = Executors.newFixedThreadPool(GREP_SCAN_THREADS, runnable -> {
		// All pool threads share one name, so they can be spotted in thread dumps but not told
		// apart.
		Thread thread = new Thread(runnable, "file-search-grep");
		thread.setDaemon(true);
		return thread;
	});

	private static final int DEFAULT_READ_LIMIT_LINES = 2_000;

	private final BasicTokenElementIndex tokenElementIndex;

	/** Creates a tool instance for the given token-element index. */
	public FileSearchTool(BasicTokenElementIndex tokenElementIndex) {
		this.tokenElementIndex = tokenElementIndex;
	}

	/** Opens a {@link FileSearchTool} for the given commit. */
	public static FileSearchTool forCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
			throws StorageException {
		return new FileSearchTool(projectStorageSystem.openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readCommit(commit)));
	}

	/**
	 * Returns the uniform paths of all files matching the given ant-style glob pattern.
	 *
	 * @param pattern ant-style glob pattern. {@code **} matches any number of path segments,
	 * {@code *} matches any sequence of non-{@code /} characters.
	 * @param path optional uniform path of a directory to restrict the search to (empty for project root).
	 */
	@Tool("""
			Find files whose path matches a glob pattern. Use this to locate files by name \
			without listing entire directory trees. Patterns are ant-style: '**' matches any \
			number of directories, '*' matches anything except '/'. \
			Examples: '**/*Service.java', 'src/**/test/**/*.kt', '**/README*'.""")
	public List<String> glob(
			@P("Glob pattern to match against uniform paths.") String pattern,
			@P("Optional uniform path of a directory to restrict the search to. Empty string for project root.") String path)
			throws StorageException {
		return findMatchingPaths(pattern, path);
	}

	private List<String> findMatchingPaths(String pattern, String path) throws StorageException {
		Pattern compiledPattern = compileAntPattern(pattern);
		// Adding the trailing slash keeps a directory like "src" from also matching "src2/..." and
		// makes the relative path start right after the slash.
		String prefix = path.isEmpty() ? "" : StringUtils.ensureEndsWith(path, "/");
		List<String> candidates = listCandidatePaths(prefix);
		List<String> matches = new java.util.ArrayList<>();
		for (String candidate : candidates) {
			if (matchesRelativeTo(compiledPattern, candidate, prefix)) {
				matches.add(candidate);
			}
		}
		return matches;
	}

	/**
	 * Searches file contents in the project for a regular expression.
	 *
	 * @param pattern regular expression (Java regex syntax) to search for.
	 * @param include optional ant-style glob to restrict which files are searched (empty for all files).
	 * @param outputMode how results are formatted: paths only, matching lines, or per-file counts.
	 * @param caseInsensitive if {@code true}, matching is case-insensitive.
	 * @param contextLines number of context lines around each match (for {@link EGrepOutputMode#CONTENT} only).
	 * @param limit maximum number of results to return.
	 */
	@Tool("""
			Search file contents in the project for a regular expression. Use this to find \
			where a symbol, string, or pattern occurs. Prefer this over reading files when you \
			don't yet know which files are relevant.""")
	public GrepResult grep(
			@P("Java regular expression to search for.") String pattern,
			@P("Optional glob to restrict which files are searched, e.g. '**/*.java'. Empty for all files.") String include,
			@P("Output mode: 'FILES_WITH_MATCHES' returns only paths; 'CONTENT' returns matching lines with line numbers; 'COUNT' returns per-file match counts.") EGrepOutputMode outputMode,
			@P("If true, match case-insensitively.") boolean caseInsensitive,
			@P("Number of context lines around each match (0 for none). Only used when outputMode='CONTENT'.") int contextLines,
			@P("Maximum number of results to return.") int limit) throws StorageException {
		// Rejected up front; a zero limit would make every first hit overshoot the cap.
		if (limit <= 0) {
			throw new IllegalArgumentException("limit must be positive, was " + limit);
		}
		if (contextLines < 0) {
			throw new IllegalArgumentException("contextLines must be non-negative, was " + contextLines);
		}
		Pattern regex = compileRegex(pattern, caseInsensitive);
		List<String> candidates = resolveGrepCandidates(include);
		return scanCandidates(candidates, regex, outputMode, contextLines, limit);
	}

	/**
	 * Reads the text of a file, with line numbers prefixed.
	 *
	 * @param path uniform path of the file to read.
	 * @param offset 1-based line number to start reading at (0 or negative means the beginning).
	 * @param limit maximum number of lines to return (0 or negative means the default).
	 * @return the file contents together with pagination metadata.
	 * @throws IllegalArgumentException if the file is not found in the index.
	 */
	@Tool("""
			Read the textual content of a file. Returns content with 1-based line numbers \
			prefixed. Use offset/limit to page through large files instead of reading them in full.""")
	public FileContent read(
			@P("Uniform path of the file.") String path,
			@P("1-based line number to start at. 0 or negative means start from line 1.") int offset,
			@P("Maximum number of lines to return. 0 or negative means use the default (e.g. 2000).") int limit)
			throws StorageException {
		BasicTokenElementInfo info = tokenElementIndex.getTokenElement(path);
		if (info == null) {
			throw new IllegalArgumentException("File not found in index: " + path);
		}
		// Offsets of 0 or below start at line 1.
		int startLine = offset > 0 ? offset : 1;
		List<String> lines = StringUtils.splitLinesAsList(info.getText());
		int totalLines = lines.size();
		if (startLine > totalLines) {
			// Past the end an empty page is returned instead of an error; endLine is startLine - 1
			// so the range reads as empty.
			return new FileContent(path, "", startLine, startLine - 1, totalLines, false);
		}
		int pageSize = limit > 0 ? limit : DEFAULT_READ_LIMIT_LINES;
		// Inclusive end: starting at line 1 with page size 2000 gives lines 1 to 2000, clamped to
		// the file length.
		int endLine = Math.min(totalLines, startLine + pageSize - 1);
		String content = formatLineRange(lines, startLine, endLine);
		// More content remains exactly when the page ended before the last line.
		return new FileContent(path, content, startLine, endLine, totalLines, endLine < totalLines);
	}

	/**
	 * Renders lines {@code startLine..endLine} (1-based, inclusive) as a single string with
	 * a {@code %6d\t} line-number prefix on each line.
	 */
	private static String formatLineRange(List<String> lines, int startLine, int endLine) {
		// Initial capacity assumes about 80 characters per line; it is only a sizing hint.
		StringBuilder sb = new StringBuilder((endLine - startLine + 1) * 80);
		for (int lineNumber = startLine; lineNumber <= endLine; lineNumber++) {
			sb.append(String.format("%6d\t", lineNumber)).append(lines.get(lineNumber - 1)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Distributes the grep scan across batches of {@link #GREP_BATCH_SIZE} paths, with up to
	 * {@link #GREP_SCAN_THREADS} batches running at once.
	 *
	 * <p>Batches are processed FIFO: hits are merged in batch-submission order, so output reads
	 * in candidate order (stable across runs) rather than completion order. Once the merged hits
	 * reach {@code limit}, all batches still in flight are cancelled. {@code truncated} is
	 * reported conservatively: {@code true} whenever further batches remained when the limit
	 * was reached.
	 */
	private GrepResult scanCandidates(List<String> candidatePaths, Pattern regex, EGrepOutputMode outputMode,
			int contextLines, int limit) throws StorageException {
		// Ceiling division: 2,500 paths give (2500 + 999) / 1000 = 3 batches, and an empty list
		// gives 0, so no batch is submitted.
		int batchCount = (candidatePaths.size() + GREP_BATCH_SIZE - 1) / GREP_BATCH_SIZE;
		List<GrepHit> mergedHits = new java.util.ArrayList<>();
		boolean truncated = false;
		Deque<Future<BatchResult>> runningGreps = new java.util.ArrayDeque<>();
		int nextBatch = 0;
		try {
			// Fill up to pool size
			while (nextBatch < batchCount && runningGreps.size() < GREP_SCAN_THREADS) {
				// Only pool-size batches are ever queued, so a batch not yet submitted costs
				// nothing when the limit is hit early; with 2,500 candidates and batch size 1000,
				// three batches exist and at most eight run at once.
				runningGreps.add(submitBatch(candidatePaths, nextBatch++, regex, outputMode, contextLines, limit));
			}
			// Once we're full, sequentially wait for batches and keep filling queue with new batches
			while (!runningGreps.isEmpty()) {
				// Waiting on the oldest future first keeps hits in candidate order even when a
				// later batch finishes sooner.
				BatchResult result = runningGreps.poll().get();

				mergedHits.addAll(result.hits());
				// Each batch caps against the full limit on its own, so merging can overshoot the
				// limit without any batch being capped; either way at least one hit beyond the
				// limit exists.
				if (result.capped() || mergedHits.size() > limit) {
					// Batch itself hit its internal stop condition, definitely more hits
					truncated = true;
					cancelAll(runningGreps);
					break;
				} else if (mergedHits.size() == limit) {
					// More hits if there are more batches remaining
					truncated = nextBatch < batchCount || !runningGreps.isEmpty();
					cancelAll(runningGreps);
					break;
				} else if (nextBatch < batchCount) {
					// A new batch is submitted only after one is merged, keeping the number in
					// flight at or below the pool size.
					runningGreps.add(submitBatch(candidatePaths, nextBatch++, regex, outputMode, contextLines, limit));
				}
			}
		} catch (ExecutionException e) {
			// Batches still in flight are cancelled before the rethrow so they do not keep loading
			// files after the call has failed.
			cancelAll(runningGreps);
			// A storage failure inside a batch is surfaced as the declared StorageException rather
			// than wrapped.
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new IllegalStateException("Failed to scan files for grep.", e.getCause());
		} catch (InterruptedException e) {
			cancelAll(runningGreps);
			// Restores the interrupt flag that get() cleared so callers further up can still see
			// it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while scanning files for grep.", e);
		}
		// Trims the overshoot that merging several batches can leave; the copy detaches the result
		// from the larger list.
		if (mergedHits.size() > limit) {
			mergedHits = new java.util.ArrayList<>(mergedHits.subList(0, limit));
		}
		return new GrepResult(mergedHits, truncated);
	}

	private Future<BatchResult> submitBatch(List<String> candidatePaths, int batchIndex, Pattern regex,
			EGrepOutputMode outputMode, int contextLines, int limit) {
		int from = batchIndex * GREP_BATCH_SIZE;
		// The last batch may be shorter; for 2,500 paths batch 2 covers indices 2000 to 2500.
		int to = Math.min(from + GREP_BATCH_SIZE, candidatePaths.size());
		List<String> batch = candidatePaths.subList(from, to);
		// The sublist view of the candidate list is read by the worker thread, so that list must
		// not change while the scan runs.
		return GREP_EXECUTOR.submit(() -> scanBatch(batch, regex, outputMode, contextLines, limit));
	}

	/**
	 * Loads one batch of files and greps them. Stops early once the hits exceed {@code limit}
	 * (they are trimmed back to {@code limit}) and reports the batch as capped, signalling that
	 * more hits exist.
	 */
	private BatchResult scanBatch(List<String> uniformPathsBatch, Pattern regex, EGrepOutputMode outputMode,
			int contextLines, int limit) throws StorageException {
		Map<String, BasicTokenElementInfo> batchInfos = tokenElementIndex.getTokenElementsByPath(uniformPathsBatch);
		List<GrepHit> hits = new java.util.ArrayList<>();
		boolean capped = false;
		for (String path : uniformPathsBatch) {
			// Paths missing from the returned map are skipped without a hit.
			BasicTokenElementInfo info = batchInfos.get(path);
			if (info != null
					&& scanFile(path, info.getText(), regex, outputMode, contextLines, limit, hits)) {
				capped = true;
				break;
			}
		}
		return new BatchResult(hits, capped);
	}

	private static void cancelAll(Deque<Future<BatchResult>> inFlight) {
		for (Future<BatchResult> future : inFlight) {
			future.cancel(true);
		}
		inFlight.clear();
	}

	/**
	 * Scans a single file's {@code text} and appends hits to {@code hits}, returning {@code true}
	 * if {@code hits} exceeded {@code limit} (and was trimmed back to it).
	 *
	 * <p>The cap applies at the {@code hits} list level, not per-file, so it is re-checked after
	 * every append. Otherwise a single file producing many hits (for example,
	 * {@link EGrepOutputMode#CONTENT} mode against a file with dozens of matching lines) would keep
	 * appending past the ceiling.
	 */
	private static boolean scanFile(String path, String text, Pattern regex, EGrepOutputMode outputMode,
			int contextLines, int limit, List<GrepHit> hits) {
		// TODO Could be optimized to not need to split into a list
		List<String> lines = StringUtils.splitLinesAsList(text);
		return switch (outputMode) {
			case FILES_WITH_MATCHES -> scanForFileMatch(path, lines, regex, limit, hits);
			case COUNT -> scanForCount(path, lines, regex, limit, hits);
			case CONTENT -> scanForContent(path, lines, regex, contextLines, limit, hits);
		};
	}

	/** Adds one hit for this file at most, reporting truncation if {@code hits} exceeds {@code limit}. */
	private static boolean scanForFileMatch(String path, List<String> lines, Pattern regex, int limit,
			List<GrepHit> hits) {
		for (String line : lines) {
			if (regex.matcher(line).find()) {
				hits.add(GrepHit.fileMatch(path));
				// Short-circuit: trimToLimit runs only once the list exceeds the limit, and then
				// always reports true.
				return hits.size() > limit && trimToLimit(hits, limit);
			}
		}
		return false;
	}

	/** Counts matches of {@code regex} across all lines; emits one hit with the total count. */
	private static boolean scanForCount(String path, List<String> lines, Pattern regex, int limit,
			List<GrepHit> hits) {
		int matchCount = 0;
		for (String line : lines) {
			Matcher matcher = regex.matcher(line);
			while (matcher.find()) {
				matchCount++;
			}
		}
		// Files without any match add no COUNT hit, so a zero count never appears.
		if (matchCount == 0) {
			return false;
		}
		hits.add(GrepHit.count(path, matchCount));
		return hits.size() > limit && trimToLimit(hits, limit);
	}

	/** Emits one hit per matching line with the given context lines around each. */
	private static boolean scanForContent(String path, List<String> lines, Pattern regex, int contextLines,
			int limit, List<GrepHit> hits) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (regex.matcher(line).find()) {
				hits.add(GrepHit.content(path, i + 1, line, contextBefore(lines, i, contextLines),
						contextAfter(lines, i, contextLines)));
				// Trim once per match so multi-match files can't blow past the cap mid-file.
				if (hits.size() > limit && trimToLimit(hits, limit)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Drops the surplus hits so the returned page has exactly {@code limit} entries, and flags truncation. */
	private static boolean trimToLimit(List<GrepHit> hits, int limit) {
		// Removing from the end keeps the earliest hits in scan order.
		while (hits.size() > limit) {
			hits.removeLast();
		}
		return true;
	}

	private static List<String> contextBefore(List<String> lines, int matchIndex, int contextLines) {
		if (contextLines <= 0) {
			return List.of();
		}
		// Near the start of the file the window is clipped; a match at index 1 with 3 context
		// lines yields only line index 0.
		return List.copyOf(lines.subList(Math.max(0, matchIndex - contextLines), matchIndex));
	}

	private static List<String> contextAfter(List<String> lines, int matchIndex, int contextLines) {
		if (contextLines <= 0) {
			return List.of();
		}
		// Clipped at the end of the file in the same way; copies detach the context from the line
		// list.
		return List.copyOf(lines.subList(matchIndex + 1,
				Math.min(lines.size(), matchIndex + 1 + contextLines)));
	}

	private List<String> resolveGrepCandidates(String include) throws StorageException {
		if (StringUtils.isEmpty(include)) {
			return tokenElementIndex.getAllUniformPaths();
		}
		// The include glob always matches from the project root.
		return findMatchingPaths(include, "");
	}

	private List<String> listCandidatePaths(String prefix) throws StorageException {
		if (prefix.isEmpty()) {
			return tokenElementIndex.getAllUniformPaths();
		}
		return tokenElementIndex.getUniformPathsStartingWith(prefix);
	}

	private static boolean matchesRelativeTo(Pattern compiledPattern, String fullPath, String prefix) {
		// The glob is matched against the path relative to the directory, so "*.java" under "src/"
		// matches "src/A.java" but not "src/x/A.java".
		String relative = fullPath.substring(prefix.length());
		return compiledPattern.matcher(relative).matches();
	}

	private static Pattern compileAntPattern(String pattern) {
		try {
			return AntPatternUtils.convertPattern(pattern, true);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid glob pattern '" + pattern + "': " + e.getDescription(), e);
		}
	}

	private static Pattern compileRegex(String pattern, boolean caseInsensitive) {
		try {
			int flags = caseInsensitive ? Pattern.CASE_INSENSITIVE : 0;
			return Pattern.compile(pattern, flags);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid regex '" + pattern + "': " + e.getDescription(), e);
		}
	}

	/**
	 * Hits accumulated for one batch, plus a flag reporting whether the batch's scan exceeded
	 * {@code limit} before exhausting its files (so the caller knows more hits exist).
	 */
	private record BatchResult(List<GrepHit> hits, boolean capped) {
	}
}
