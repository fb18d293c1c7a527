package com.melnevo.index.external.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Analyzes an event log export file that lists rollbacks and prints the name and timestamp of the oldest commits that
 * are involved in a rollback loop.
 */
public class RollbackLoopAnalyzer extends CommandLineBase<Exception> {

	/**
	 * Stays null until the option is given; run() exits when it is missing.
	 */
	private Path eventLogExportFilePath;
	private int maxCommitsToPrint = 5;

	/** Main method. */
	public static void main(String[] args) throws Exception {
		execute(RollbackLoopAnalyzer::new, args);
	}

	/** Sets the path to the log file. */
	@Option(longName = "file-path", shortName = 'f', description = "The path to the event log export file.")
	public void setEventLogExportFilePath(String path) {
		eventLogExportFilePath = Paths.get(path);
		// The file must exist when the option is parsed, so a wrong path fails before run()
		// starts.
		if (Files.notExists(eventLogExportFilePath)) {
			throw new IllegalArgumentException("Could not find the event log export file: " + eventLogExportFilePath);
		}
	}

	/** Sets the maximum number of commits to print. */
	@Option(longName = "max-commits", shortName = 'c', description = "The maximum number of commits that are printed as output. Default: 5")
	public void setMaxCommits(int maxCommits) {
		if (maxCommits <= 0) {
			throw new IllegalArgumentException("max-commits must be positive: " + maxCommits);
		}

		this.maxCommitsToPrint = maxCommits;
	}

	/** {@inheritDoc} */
	@Override
	protected void run() throws Exception {
		exitIfTrue(eventLogExportFilePath == null, "You need to provide a log file to analyze!");

		ListMap<CommitDescriptor, String> commitsToLines = computeCommitsToLinesMap();
		retainRepeatedCommits(commitsToLines);

		// Commits are sorted by their natural order so the oldest loop commits come first.
		List<CommitDescriptor> sortedCommits = CollectionUtils.sort(commitsToLines.getKeys());

		printInfo("Oldest loop commits: ");
		// Prints at most maxCommitsToPrint commits, and fewer when fewer repeated commits were
		// found.
		for (CommitDescriptor commitDescriptor : sortedCommits.subList(0,
				Math.min(maxCommitsToPrint, sortedCommits.size()))) {
			printInfo(String.valueOf(commitDescriptor));

			for (String line : commitsToLines.getCollectionOrEmpty(commitDescriptor)) {
				printInfo("\t- " + line);
			}
		}
	}

	/**
	 * Remove all keys from the map that don't have at least two values. We consider a commit to be looping if it
	 * appears at least twice in the log.
	 */
	private static void retainRepeatedCommits(ListMap<CommitDescriptor, String> commitsToLines) {
		// Entries are removed through the iterator to avoid modifying the map while looping over
		// it.
		Iterator<Map.Entry<CommitDescriptor, List<String>>> iterator = commitsToLines.iterator();
		while (iterator.hasNext()) {
			Map.Entry<CommitDescriptor, List<String>> entry = iterator.next();
			// A commit that appears only once in the log does not count as a loop.
			if (entry.getValue().size() < 2) {
				iterator.remove();
			}
		}
	}

	private ListMap<CommitDescriptor, String> computeCommitsToLinesMap() throws IOException {
		// The ListMap is a map from commit to all those loggings that contain this commit
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();
		List<String> lines = Files.readAllLines(eventLogExportFilePath);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);

			// A list of commits on the same line, e.g. "... to [branch@123, branch@456]"

			String commitsPattern = "\\[(?<commits>.+?)\\]";
			Pattern pattern = Pattern.compile(" to " + commitsPattern);
			Matcher matcher = pattern.matcher(line);
			// A bracketed list after " to " is preferred; continue stops the single-commit pattern
			// below from also counting this line.
			if (matcher.find()) {
				commitsToLines.addAll(extractCommits(line, matcher));
				continue;
			}

			// A line ending with "Rollback requested to:" followed by a line with the list of commits

			pattern = Pattern.compile("Rollback requested to:$");
			matcher = pattern.matcher(line);
			// The bounds check keeps a trailing "Rollback requested to:" on the last line from
			// reading past the end of the file.
			if (matcher.find() && i + 1 < lines.size()) {
				pattern = Pattern.compile(commitsPattern);
				matcher = pattern.matcher(lines.get(i + 1));
				if (matcher.find()) {
					// The commits come from the next line, but the key is the current line, so the
					// printed line is the one with "Rollback requested to:".
					commitsToLines.addAll(extractCommits(line, matcher));
					continue;
				}
			}

			// A single commit, e.g. "... to branch@123 ..."

			pattern = Pattern.compile(" to\\s+(?<commit>[^\\s]+?)\\s");
			matcher = pattern.matcher(line);
			if (matcher.find()) {
				String commitString = matcher.group("commit");
				commitsToLines.add(parseCommit(commitString), line);
			}
		}
		return commitsToLines;
	}

	private static CommitDescriptor parseCommit(String commitString) {
		String[] split = commitString.split("@");
		// Expects "branch@timestamp", e.g. "main@123" gives branch "main" and timestamp 123;
		// without "@" or with a non-numeric timestamp, parsing throws.
		return new CommitDescriptor(split[0], Long.parseLong(split[1]));
	}

	private static ListMap<CommitDescriptor, String> extractCommits(String line, Matcher matcher) {
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();
		String commitsString = matcher.group("commits");
		// Commas with any surrounding whitespace separate the commits, so "a@1, b@2" gives two
		// commits.
		String[] commits = commitsString.split("\\s*,\\s*");
		List<CommitDescriptor> commitDescriptors = CollectionUtils.map(commits, RollbackLoopAnalyzer::parseCommit);
		commitDescriptors.forEach(commit -> commitsToLines.add(commit, line));
		return commitsToLines;
	}

}
