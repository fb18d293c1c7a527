/*
 * Rewrites upload paths in the external-analysis-results store. Option setters collect input
 * regexes and output formats that are paired by position, and checkPreconditions requires equal,
 * non-zero counts. modifyStore copies every commit with transformPath as the path mapping.
 * transformPath uses the first regex that finds a match and fills the paired format's <name>
 * placeholders from that regex's named groups. The replacements map is shared by all calls and
 * cleared before each fill.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.InconsistentCommitException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Transforms the paths of all uploads in the external-analysis-results store within a history (e.g. to replace
 * directories or file names within uploads).
 */
public class ExternalUploadPathTransformer extends StoreModifierBase {

	/** Input regular expression (or regular expressions). */
	private final List<Pattern> inputPatterns = new ArrayList<>();
	/** Named groups of the inputPatterns. */
	private final List<List<String>> groupNames = new ArrayList<>();
	/** Output format (or formats). */
	private final List<String> outputFormats = new ArrayList<>();

	/** Used in path transformation. Cached to avoid re-creating {@link HashMap}s. */
	private final Map<String, String> replacements = new HashMap<>();

	@Option(shortName = 'i', longName = "inputPatterns", description = "Input regex which must be matched. " + "Named groups replace the placeholders <matcher-group-name> in the output path.")
	public void setInputRegex(String inputRegex) {
		inputPatterns.add(Pattern.compile(inputRegex));
		// Appended in step with inputPatterns, so index i of groupNames always belongs to pattern
		// i; the i-th -o option is paired with the i-th -i option.
		groupNames.add(getNamedGroupCandidates(inputRegex));
	}

	@Option(shortName = 'o', longName = "outputFormat", description = "The output format. " + "Use place holders <matcher-group-name> to replace the matches from the regex in the format.")
	public void setOutputFormat(String outputFormat) {
		outputFormats.add(outputFormat);
	}

	@Override
	protected File checkPreconditions() {
		// transformPath reads outputFormats at the matched pattern's index, so differing counts
		// would pair formats wrongly or index past the list.
		exitIfFalse(inputPatterns.size() == outputFormats.size(), "Number of input regexes and output formats must match.");
		exitIfTrue(inputPatterns.isEmpty(), "Must supply at least one input regex.");
		return super.checkPreconditions();
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-results");
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {

		// Commits of all branches are merged into one list, so they are copied oldest first
		// regardless of branch.
		List<ParentedCommitDescriptor> commits = commitsByBranch.values().stream().flatMap(Collection::stream)
				.sorted(Comparator.comparing(CommitDescriptor::getTimestamp)).collect(Collectors.toList());
		int count = 0;
		for (ParentedCommitDescriptor commitDescriptor : commits) {
			count++;
			printInfo("\rCommit " + count + "/" + commits.size());
			try {
				ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore, outputStore,
						new IncludeExcludeAntPatternSupport(),
						new HashSet<>(), this::transformPath, new StringTransformation());
			} catch (InconsistentCommitException e) {
				// Wrapped because modifyStore may only throw StorageException; the first failing
				// commit stops the whole copy.
				throw new StorageException("Commit copy failed.", e);
			}
		}
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalUploadPathTransformer::new, args);
	}

	/**
	 * Transforms each path using the {@link #inputPatterns} and {@link #outputFormats}.
	 */
	private String transformPath(String path) {
		for (int i = 0; i < inputPatterns.size(); i++) {
			Matcher matcher = inputPatterns.get(i).matcher(path);
			// find() accepts a match anywhere in the path. For example, "src/(?<f>.*)" matches
			// "a/src/X.java" with f = "X.java", and output format "lib/<f>" yields "lib/X.java",
			// dropping the unmatched "a/".
			if (!matcher.find()) {
				continue;
			}
			replacements.clear();
			for (String groupName : groupNames.get(i)) {
				String groupValue = matcher.group(groupName);
				// A group in an alternative that did not take part is null, so its placeholder
				// stays literally in the output.
				if (groupValue == null) {
					continue;
				}
				replacements.put("<" + groupName + ">", groupValue);
			}
			return StringUtils.replaceFromMap(outputFormats.get(i), replacements);
		}
		// Paths that no regex matches abort the copy instead of being kept unchanged.
		throw new AssertionError("No input regex matches for path: " + path);
	}

	/**
	 * Finds the names of all named groups in an input pattern.
	 */
	private static List<String> getNamedGroupCandidates(String regex) {
		Set<String> namedGroups = new TreeSet<>();

		// Scans the raw regex text for "(?<name>" with names of a letter followed by letters or
		// digits; the TreeSet drops duplicates and sorts them.
		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);
		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		return new ArrayList<>(namedGroups);
	}
}
