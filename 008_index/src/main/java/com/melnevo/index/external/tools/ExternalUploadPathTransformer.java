/*
 * Rewrites the file paths of every external-analysis upload in a backup store. Each -i regex is
 * paired by position with an -o format. modifyStore merges the commits of all branches into one
 * list ordered by timestamp and copies each commit from the input index to the output index, with
 * transformPath as the path mapping. transformPath uses the first regex that finds a match and
 * fills that regex's named groups into the paired format. checkPreconditions requires at least one
 * regex and equal numbers of regexes and formats.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Transforms the paths of all external uploads in all branches to a new format by replacing the supplied regular
 * expressions occurrences with the supplied format string.
 */
public class ExternalUploadPathTransformer extends StoreModifierBase {

	/**
	 * The pattern to find the names of named capture groups in a Java regular expression. It also finds some false
	 * positives, as a real regular expression parser would be over-engineered for this tool.
	 */
	private static final Pattern NAMED_GROUP_CANDIDATE_PATTERN = Pattern.compile(
			"\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private final List<Pattern> inputPatterns = new ArrayList<>();

	/**
	 * Kept parallel to inputPatterns: entry i holds the sorted, de-duplicated group-name
	 * candidates of regex i.
	 */
	private final List<List<String>> groupNames = new ArrayList<>();

	private final List<String> outputFormats = new ArrayList<>();

	/**
	 * Scratch map shared across calls of transformPath; it is cleared before each use so
	 * placeholders from an earlier path are not carried over.
	 */
	private final Map<String, String> replacements = new HashMap<>();

	@Option(shortName = 'i', longName = "inputPatterns", description = "Input regex which must be matched. Named groups replace the placeholders <matcher-group-name> in the output path.")
	public void setInputRegex(String inputRegex) {
		this.inputPatterns.add(Pattern.compile(inputRegex));
		this.groupNames.add(getNamedGroupCandidates(inputRegex));
	}

	@Option(shortName = 'o', longName = "outputFormat", description = "The output format. " +
			"Use place holders <matcher-group-name> to replace the matches from the regex in the format.")
	public void setOutputFormat(String outputFormat) {
		this.outputFormats.add(outputFormat);
	}

	@Override
	protected File checkPreconditions() {
		// Both lists grow one entry per option occurrence, so index i of the regexes only lines up
		// with index i of the formats when the counts are equal.
		exitIfFalse(inputPatterns.size() == outputFormats.size(),
				"Number of input regexes and output formats must match.");
		exitIfTrue(inputPatterns.isEmpty(), "Must supply at least one input regex.");
		return super.checkPreconditions();
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-uploads");
	}

	@Override
	protected List<ParentedCommitDescriptor> getCommits(String storeName, IStore store) throws StorageException {
		return new ExternalAnalysisUploadIndex(store).getCommits().stream()
				.map(commit -> new ParentedCommitDescriptor(commit))
				.toList();
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Flattens all branches into one timestamp-ordered list, so commits are copied
		// chronologically rather than branch by branch.
		var commits = commitsByBranch.values().stream().flatMap(List::stream)
				.sorted(Comparator.comparing(ParentedCommitDescriptor::getTimestamp))
				.toList();

		int count = 0;

		var inputIndex = new ExternalAnalysisUploadIndex(inputStore);
		var outputIndex = new ExternalAnalysisUploadIndex(outputStore);
		for (var commitDescriptor : commits) {
			count++;
			// The leading carriage return makes each progress line overwrite the previous one.
			printInfo("\rCommit " + count + "/" + commits.size());

			// Every commit returned by getCommits must have commit info in the input index;
			// otherwise orElseThrow aborts the whole run.
			var commitInfo = inputIndex.getCommitInfo(commitDescriptor.getCommit()).orElseThrow();

			ExternalAnalysisUploadIndexUtils.copyCommit(commitInfo, inputIndex, outputIndex,
					new IncludeExcludeAntPatternSupport(), new HashSet<>(), this::transformPath,
					new StringTransformation());
		}
	}

	/** Main method. */
	public static void main(String[] args) {
		LoggingUtils.initLogger();

		execute(ExternalUploadPathTransformer::new, args);
	}

	private String transformPath(String path) {
		for (int i = 0; i < inputPatterns.size(); i++) {
			var matcher = inputPatterns.get(i).matcher(path);
			// find() rather than matches(): an unanchored regex can match inside the path, and
			// only the format is returned. For example, "src/(?<rest>.*)" with "lib/<rest>" maps
			// "a/src/X.java" to "lib/X.java", dropping "a/".
			if (!matcher.find()) {
				continue;
			}

			replacements.clear();
			for (String groupName : groupNames.get(i)) {
				String groupValue = matcher.group(groupName);
				// A group that did not take part in the match yields null, and no replacement
				// entry is added for it.
				if (groupValue == null) {
					continue;
				}
				replacements.put("<" + groupName + ">", groupValue);
			}

			return StringUtils.replaceFromMap(outputFormats.get(i), replacements);
		}

		// Paths matched by no regex stop the tool, so the regexes together must cover every
		// uploaded path.
		throw new AssertionError("No input regex matches for path: " + path);
	}

	/**
	 * Extracts all named group candidates of the given regex using regular expression matching. This is hacky, but
	 * good enough for this tool.
	 */
	private static List<String> getNamedGroupCandidates(String regex) {
		Set<String> namedGroups = new TreeSet<>();

		var m = NAMED_GROUP_CANDIDATE_PATTERN.matcher(regex);
		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		// The TreeSet sorts and de-duplicates, e.g. "(?<b>x)|(?<a>y)|(?<a>z)" gives [a, b].
		return new ArrayList<>(namedGroups);
	}
}
