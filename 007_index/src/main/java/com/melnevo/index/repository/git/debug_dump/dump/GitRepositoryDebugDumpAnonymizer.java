package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.MergeMessageParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for anonymizing all sensitive data (names of branches, commit messages, etc.) from a Git repository debug
 * dump.
 */
public class GitRepositoryDebugDumpAnonymizer {

	private static final Random RANDOM = new Random();

	/**
	 * The Git repository dumps at each recorded dump state, mapped to the respective
	 * {@link EGitRepositoryDumpState}.
	 */
	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState;
	/**
	 * Map which contains, for each {@link EGitRepositoryDumpState}, the names of the branches that have commits with
	 * the respective commit names.
	 */
	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState;
	/**
	 * Map which contains, for each {@link EGitRepositoryDumpState}, the name of the root revision of the default
	 * branch.
	 */
	private final Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevision;
	/**
	 * Map which contains, for each {@link EGitRepositoryDumpState}, the full commit {@link ICommitTree} at that
	 * state.
	 */
	private final Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState;
	/**
	 * Map which contains, for each {@link EGitRepositoryDumpState}, the commit graph at that state. The commit graph
	 * is a map from commit name to {@link CommitGraphNodeDump}, which contains the commit's parents and successors.
	 */
	private final Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState;
	/** The Git repository's configuration. */
	private final GitConnectorConfigurationDump configurationDump;

	/**
	 * Map from "important" branch pattern priorities (see {@link GitBranchPrioritizer}) to the set of "important"
	 * branch names of that priority after anonymization.
	 */
	private final Map<Integer, Set<String>> importantBranchesByPriority = new HashMap<>();
	/**
	 * Set of branches that are excluded from Git repository scan, after anonymization.
	 */
	private final Set<String> excludedBranches = new HashSet<>();

	/**
	 * Map which contains, for each actual branch name, the branch name as it will be anonymized.
	 */
	private final Map<String, String> anonymizedBranchNamesByOriginalBranchName = new HashMap<>();

	/**
	 * Utility class for parsing git merge messages and extracting the merged branches.
	 */
	private final MergeMessageParser mergeMessageParser;

	private GitRepositoryDebugDumpAnonymizer(
			Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState,
			Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState,
			Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevision,
			Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState,
			Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState,
			GitConnectorConfigurationDump configurationDump) {
		this.repositoryDumpsByState = repositoryDumpsByState;
		this.branchNamesByCommitNameByState = branchNamesByCommitNameByState;
		this.initialDefaultBranchRootRevision = initialDefaultBranchRootRevision;
		this.commitTreesByState = commitTreesByState;
		this.commitGraphsByState = commitGraphsByState;
		this.configurationDump = configurationDump;
		this.mergeMessageParser = MergeMessageParser.createInstance();
	}

	/**
	 * Creates an instance of the Git repository dumps anonymizer for the given dump data.
	 */
	public static GitRepositoryDebugDumpAnonymizer createAnonymizer(
			Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState,
			Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState,
			Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevision,
			Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState,
			Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState,
			GitConnectorConfigurationDump configurationDump) throws IOException {
		GitRepositoryDebugDumpAnonymizer anonymizer = new GitRepositoryDebugDumpAnonymizer(repositoryDumpsByState,
				branchNamesByCommitNameByState, initialDefaultBranchRootRevision,
				commitTreesByState, commitGraphsByState, configurationDump);

		anonymizer.computeAnonymizedBranchMapping();

		return anonymizer;
	}

	private void computeAnonymizedBranchMapping() throws IOException {
		// Collect all branch names from across different data structures
		List<String> branchNamesToAnonymize = collectBranchNamesToAnonymize();

		// Map each branch name to the branch names that are prefixes of it
		SetMap<String, String> prefixMatches = GitBranchPrioritizer.BranchNameSuggestions
				.getPrefixMatches(branchNamesToAnonymize).invert();

		// Exactly one candidate per branch name is generated. Anonymous branch names also consume
		// a slot without using it, so the iterator always has a next element for every
		// non-anonymous name.
		List<String> anonymizationCandidates = getAnonymizationCandidates(branchNamesToAnonymize.size()); // Generate enough anonymized candidate names
		ListIterator<String> anonymizationCandidateIterator = anonymizationCandidates.listIterator();
		PatternList importantBranchesPatterns = getImportantBranchesPatterns();

		for (String branchName : branchNamesToAnonymize) {

			if (GitRefUtils.isAnonymousBranchName(branchName)) {
				// Anonymous branches should not be anonymized
				anonymizedBranchNamesByOriginalBranchName.putIfAbsent(branchName, branchName);
				continue;
			}

			StringBuilder anonymizedBranchName = new StringBuilder();

			// The names are sorted, so a shorter prefix branch is processed and mapped before any
			// longer branch that starts with it. The lookup therefore finds its anonymized form.
			// For example, "release" might become "oak-river", and then "release/1.2" becomes
			// "oak-river-" plus a fresh candidate.
			if (prefixMatches.getKeys().contains(branchName)) {
				// If the current name starts with another branch name, use the anonymized form of the longest one as
				// a prefix for the new name
				String prefix = anonymizedBranchNamesByOriginalBranchName
						.get(prefixMatches.getCollection(branchName).stream()
								.max(Comparator.comparingInt(String::length)).orElseThrow());
				anonymizedBranchName.append(prefix).append("-");
			}

			// Append the next unique anonymization candidate to the anonymized name
			anonymizedBranchName.append(anonymizationCandidateIterator.next());

			// Priorities are decided on the original name. The anonymized name is collected per
			// priority so that getAnonymizedImportantBranchesPatternList can rebuild patterns that
			// select the same branches.
			if (importantBranchesPatterns.matchesAny(branchName)) {
				int priority = GitBranchPrioritizer.BranchNameSuggestions.determineBranchPriority(branchName,
						importantBranchesPatterns);
				importantBranchesByPriority.putIfAbsent(priority, new HashSet<>());
				importantBranchesByPriority.get(priority).add(anonymizedBranchName.toString());
			}

			// The exclude patterns must match the whole original name. The anonymized name is
			// recorded so that the anonymized configuration excludes the same branches.
			if (this.configurationDump.branchExcludePatterns.stream()
					.anyMatch(pattern -> pattern.matcher(branchName).matches())) {
				excludedBranches.add(anonymizedBranchName.toString());
			}

			// putIfAbsent keeps the first mapping. Because the input comes from a set, each name
			// is seen only once here.
			anonymizedBranchNamesByOriginalBranchName.putIfAbsent(branchName, anonymizedBranchName.toString());
		}
	}

	private PatternList getImportantBranchesPatterns() {
		return new PatternList(this.configurationDump.importantBranchPatterns);
	}

	/**
	 * Method to collect all branch names that need to be anonymized.
	 */
	private List<String> collectBranchNamesToAnonymize() {
		// A set removes names that appear in several sources or states. Every name therefore gets
		// a single anonymized form that is consistent across all outputs.
		Set<String> branchNamesToAnonymize = new HashSet<>();

		// Extract branch names from different sources and add them to the collection
		branchNamesToAnonymize.addAll(extractBranchNames(this.branchNamesByCommitNameByState,
				s -> s.map(Map::values).flatMap(Collection::stream)));
		branchNamesToAnonymize.addAll(extractBranchNames(this.commitGraphsByState,
				s -> s.map(Map::values).flatMap(Collection::stream).map(node -> node.branchName)));
		branchNamesToAnonymize.addAll(extractBranchNames(this.commitTreesByState, s -> s.map(ICommitTree::getAllNodes)
				.flatMap(Collection::stream).map(ICommitTreeNode::getRevision)
				.map(CommitTreeRevision::getBranchName)));
		// Refs outside "refs/heads/" keep their full name here and are anonymized as branch names
		// too, even though anonymizeRepositoryDump later drops them.
		branchNamesToAnonymize.addAll(extractBranchNames(this.repositoryDumpsByState,
				s -> s.map(repoDump -> repoDump.refs).flatMap(Collection::stream)
						.map(GitRepositoryDebugDumpAnonymizer::extractBranchNameFromRef)));
		// Branch names mentioned only in merge messages must be mapped as well. Otherwise
		// getAnonymizedCommitMessage would look them up and get null.
		branchNamesToAnonymize.addAll(extractBranchNames(this.repositoryDumpsByState,
				s -> s.map(repoDump -> repoDump.commits).flatMap(Collection::stream).map(commit -> commit.message)
						.map(this::extractBranchNamesFromMergeMessage)
						.flatMap(pair -> Stream.of(pair.getFirst(), pair.getSecond())).filter(Optional::isPresent)
						.map(Optional::get)));

		// Sorting is needed for the prefix handling in computeAnonymizedBranchMapping, because a
		// prefix sorts before every longer name that starts with it.
		return CollectionUtils.sort(branchNamesToAnonymize);

	}

	/**
	 * Method to extract branch names from a mapping of repo state to some entity such as a commit dump name.
	 */
	private static <T> Set<String> extractBranchNames(Map<EGitRepositoryDumpState, T> map,
			Function<Stream<T>, Stream<String>> extractor) {
		// Null branch names are dropped, so they never consume a candidate and anonymizeBranchName
		// maps them to null.
		return extractor.apply(map.values().stream()).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/**
	 * Method to obtain the requested number of names of candidates that instead of corresponding
	 * actual branch names will be used in anonymized repository dumps.
	 * The anonymization candidate names are randomized two word combinations
	 * created from the words of the bundled word list. There must be a one-to-one correspondence
	 * between anonymized branch names and their original branch names, therefore the anonymization
	 * candidate names must be unique. The requested number of the unique candidate name strings
	 * is therefore returned by this method.
	 */
	private static List<String> getAnonymizationCandidates(int numberOfCandidates) throws IOException {
		List<String> words = readWordList();
		Set<String> candidates = new HashSet<>(numberOfCandidates);

		// This loop keeps drawing random pairs until enough distinct pairs exist. It only ends if
		// the word list can form at least numberOfCandidates distinct pairs, which is the square
		// of the number of distinct words. An empty list makes nextInt throw.
		while (candidates.size() < numberOfCandidates) {
			int randomIndex = RANDOM.nextInt(words.size());
			String first = words.get(randomIndex);

			randomIndex = RANDOM.nextInt(words.size());
			String second = words.get(randomIndex);

			// The first and second word may be the same, so pairs such as "oak-oak" are possible.
			candidates.add(first + "-" + second);
		}

		// The candidates are sorted and handed out in that order, so which candidate a branch
		// receives depends on its position in the sorted name list and on the random draw.
		return CollectionUtils.sort(candidates);
	}

	private static List<String> readWordList() {
		return Resource.of(GitRepositoryDebugDumpAnonymizer.class, "wordlist.txt").getLines();
	}

	/**
	 * Returns the {@link #commitTreesByState} map with anonymized branch names.
	 */
	public Map<EGitRepositoryDumpState, ICommitTree> getAnonymizedCommitTreesByState() {
		// Map.copyOf copies only the map. The trees and their revisions are shared, so
		// setBranchName also changes the trees held in commitTreesByState. Calling this twice
		// would anonymize names that are already anonymized, and those look up to null.
		Map<EGitRepositoryDumpState, ICommitTree> anonymizedCommitTreesByState = Map.copyOf(commitTreesByState);
		anonymizedCommitTreesByState.forEach((state, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				node.getRevision().setBranchName(anonymizeBranchName(node.getRevision().getBranchName()));
			}
		});
		return anonymizedCommitTreesByState;
	}

	/**
	 * There is currently no anonymization to be performed on this mapping.
	 */
	public Map<EGitRepositoryDumpState, String> getInitialDefaultBranchRootRevision() {
		return this.initialDefaultBranchRootRevision;
	}

	/**
	 * Returns the {@link #commitGraphsByState} map with anonymized branch names and commit messages.
	 */
	public Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> getAnonymizedCommitGraphsByState() {
		Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> anonymizedCommitGraphsByState = new HashMap<>(
				this.commitGraphsByState.size());

		this.commitGraphsByState.forEach((state, commitGraph) -> {
			anonymizedCommitGraphsByState.put(state, getAnonymizedCommitGraph(commitGraph));
		});

		return anonymizedCommitGraphsByState;
	}

	/**
	 * Anonymizes a single commit graph represented as revision name -> {@link CommitGraphNodeDump} map (see
	 * {@link #commitGraphsByState} attribute).
	 */
	private Map<String, CommitGraphNodeDump> getAnonymizedCommitGraph(Map<String, CommitGraphNodeDump> commitGraph) {
		Map<String, CommitGraphNodeDump> anonymizedCommitGraph = new HashMap<>(commitGraph.size());

		commitGraph.forEach((revision, commitGraphNodeDump) -> {
			anonymizedCommitGraph.put(revision, getAnonymizedCommitGraphNodeDump(commitGraphNodeDump));
		});

		return anonymizedCommitGraph;
	}

	/**
	 * Anonymizes a {@link CommitGraphNodeDump} object by replacing sensitive data with anonymized values.
	 */
	private CommitGraphNodeDump getAnonymizedCommitGraphNodeDump(CommitGraphNodeDump commitGraphNodeDump) {

		// Parents and successors are rebuilt recursively instead of being reused, so nested nodes
		// get their messages and branch names anonymized too. A cycle between the lists would not
		// terminate.
		List<CommitGraphNodeDump> anonymizedParents = Optional.ofNullable(commitGraphNodeDump.parents)
				.map(parents -> CollectionUtils.map(parents, this::getAnonymizedCommitGraphNodeDump)).orElse(null);

		List<CommitGraphNodeDump> anonymizedSuccessors = Optional.ofNullable(commitGraphNodeDump.successors)
				.map(successors -> CollectionUtils.map(successors, this::getAnonymizedCommitGraphNodeDump))
				.orElse(null);

		return new CommitGraphNodeDump(commitGraphNodeDump.name,
				getAnonymizedCommitMessage(commitGraphNodeDump.message), commitGraphNodeDump.commitTimestamp,
				commitGraphNodeDump.authorTime, anonymizeBranchName(commitGraphNodeDump.branchName), anonymizedParents,
				anonymizedSuccessors);
	}

	/**
	 * Returns the {@link #branchNamesByCommitNameByState} with anonymized branch names.
	 */
	public Map<EGitRepositoryDumpState, Map<String, String>> getAnonymizedBranchNamesByCommitNameByState() {
		Map<EGitRepositoryDumpState, Map<String, String>> anonymizedBranchNamesByCommitNameByState = new HashMap<>(
				this.branchNamesByCommitNameByState.size());

		for (Map.Entry<EGitRepositoryDumpState, Map<String, String>> entry : this.branchNamesByCommitNameByState
				.entrySet()) {

			anonymizedBranchNamesByCommitNameByState.put(entry.getKey(),
					anonymizeBranchNamesByCommitName(entry.getValue()));

		}

		return anonymizedBranchNamesByCommitNameByState;
	}

	/**
	 * Anonymizes the map of branch names by commit names by replacing sensitive branch names with anonymized values.
	 */
	private Map<String, String> anonymizeBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) {
		// The capacity is only a sizing hint taken from the global mapping, not from this map.
		Map<String, String> anonymizedBranchNamesByCommitName = new HashMap<>(
				this.anonymizedBranchNamesByOriginalBranchName.size());

		branchNamesByCommitName.forEach((commitName, branchName) -> {
			anonymizedBranchNamesByCommitName.put(commitName, anonymizeBranchName(branchName));
		});

		return anonymizedBranchNamesByCommitName;
	}

	/**
	 * Returns the {@link #repositoryDumpsByState} with anonymized commit messages and branch names.
	 */
	public Map<EGitRepositoryDumpState, GitRepositoryDump> getAnonymizedRepositoryDumpsByState() {
		Map<EGitRepositoryDumpState, GitRepositoryDump> anonymizedRepositoryDumpsByState = new HashMap<>(
				this.repositoryDumpsByState.size());

		for (Map.Entry<EGitRepositoryDumpState, GitRepositoryDump> entry : this.repositoryDumpsByState.entrySet()) {

			anonymizedRepositoryDumpsByState.put(entry.getKey(), anonymizeRepositoryDump(entry.getValue()));

		}

		return anonymizedRepositoryDumpsByState;
	}

	private RefDump anonymizeRefDump(RefDump ref) {
		RefDump anonymizedTargetRef = Optional.ofNullable(ref.target).map(this::anonymizeRefDump).orElse(null);

		String branchName = extractBranchNameFromRef(ref);
		// Only "refs/heads/" refs reach this point from anonymizeRepositoryDump, but a target ref
		// is anonymized whatever its prefix and is always renamed under "refs/heads/".
		String anonymizedRefName = "refs/heads/" + anonymizeBranchName(branchName);

		return new RefDump(anonymizedRefName, ref.objectId, ref.peeledObjectId, anonymizedTargetRef);
	}

	private static String extractBranchNameFromRef(RefDump ref) {
		return StringUtils.stripPrefix(ref.name, "refs/heads/");
	}

	/**
	 * Anonymizes a {@link GitRepositoryDump} object by replacing sensitive data with anonymized values.
	 */
	private GitRepositoryDump anonymizeRepositoryDump(GitRepositoryDump repositoryDump) {

		// Refs other than local branches, such as tags or remotes, are dropped from the anonymized
		// dump instead of being mapped.
		List<RefDump> refs = repositoryDump.refs.stream().filter((ref) -> ref.name.startsWith("refs/heads/"))
				.map(this::anonymizeRefDump).toList();

		List<RevCommitDump> revCommits = repositoryDump.commits.stream().map((revCommitDump) -> {
			String anonymizedMessage = getAnonymizedCommitMessage(revCommitDump.message);
			// Only the message is replaced. The commit names, parent names and time are kept so
			// that the graph structure stays intact.
			return new RevCommitDump(revCommitDump.name, anonymizedMessage, revCommitDump.parentNames,
					revCommitDump.getTime());
		}).toList();

		return new GitRepositoryDump(refs, revCommits);

	}

	/**
	 * Anonymizes a commit message by replacing sensitive data with anonymous data.
	 */
	private String getAnonymizedCommitMessage(String message) {
		Pair<Optional<String>, Optional<String>> branchesFromMergeMessage = extractBranchNamesFromMergeMessage(message);

		// Any message the parser does not recognize as a merge is replaced entirely, so no
		// original text survives.
		String anonymizedMessage = "Regular commit or unrecognized merge message.";

		if (branchesFromMergeMessage.getFirst().isPresent() && branchesFromMergeMessage.getSecond().isPresent()) {
			// The first component is the target and the second is the source. This is why the
			// order is reversed when the text is rebuilt.
			anonymizedMessage = "Merge branch '" + anonymizeBranchName(branchesFromMergeMessage.getSecond().orElseThrow())
					+ "' into '"
					+ anonymizeBranchName(branchesFromMergeMessage.getFirst().orElseThrow()) + "'";

		} else if (branchesFromMergeMessage.getSecond().isPresent()) {
			anonymizedMessage = "Merge branch '"
					+ anonymizeBranchName(branchesFromMergeMessage.getSecond().orElseThrow()) + "'";

		} else if (branchesFromMergeMessage.getFirst().isPresent()) {
			String anonymizedBranchName = anonymizeBranchName(branchesFromMergeMessage.getFirst().orElseThrow());
			// When only the target is known, the source is written as a fixed placeholder.
			anonymizedMessage = "Merge branch <suppressed> into '" + anonymizedBranchName + "'";
		}

		return anonymizedMessage;
	}

	/**
	 * Extracts the source and the target of a merge operation described in a commit message.
	 * 
	 * @return the pair in which the first component is present if there is a match, and it contains the target branch.
	 *         Second component is present if there is a match and it contains the source branch.
	 */
	private Pair<Optional<String>, Optional<String>> extractBranchNamesFromMergeMessage(String message) {
		// The callback passed here is a no-op, so nothing is done on the parser's side when a
		// message cannot be parsed.
		return mergeMessageParser.tryToExtractParentsFromMergeMessage(message, () -> {
		});
	}

	/**
	 * Returns the copy of the Git repository's configuration with anonymized branch names.
	 */
	public GitConnectorConfigurationDump getAnonymizedConfigurationDump() {
		return new GitConnectorConfigurationDump(
				anonymizeBranchName(this.configurationDump.defaultBranchName), new IncludeExcludeRegexSupport(
				List.of(".*"), this.excludedBranches.stream().toList()),
				getAnonymizedImportantBranchesPatternList(), this.configurationDump.startRevisionOrDate,
				this.configurationDump.endRevisionOrDate, this.configurationDump.branchingEnabled,
				this.configurationDump.keepResurrectedBranchHistory);
	}

	/**
	 * Method to create a pattern list of important branches names from {@link #importantBranchesByPriority} map,
	 * ordered by descending priority. Each pattern is the common prefix of the anonymized branch names of one
	 * priority, followed by ".*".
	 */
	private PatternList getAnonymizedImportantBranchesPatternList() {
		// Patterns are listed from highest to lowest priority so that their order reflects the
		// priority order of the original patterns.
		List<Integer> importantBranchPrioritiesSorted = CollectionUtils.sort(this.importantBranchesByPriority.keySet(),
				Comparator.<Integer>comparingInt(i -> i).reversed());
		List<String> importantBranchesOrdered = new ArrayList<>();
		for (int priority : importantBranchPrioritiesSorted) {
			// The common prefix of all names of one priority becomes the pattern. With one name,
			// the pattern matches that name and its extensions. With names that share no prefix it
			// becomes ".*", which matches every branch. The prefix is not regex-quoted, but the
			// candidate words joined by "-" are used as they stand.
			importantBranchesOrdered.add(org.apache.commons.lang3.StringUtils.getCommonPrefix(this.importantBranchesByPriority
					.get(priority)
					.toArray(String[]::new)) + ".*");
		}

		return new PatternList(CollectionUtils.map(importantBranchesOrdered, Pattern::compile));
	}

	/**
	 * Replaces sensitive branch name with anonymous data.
	 */
	private String anonymizeBranchName(String branchName) {
		// Names that were never collected, including null, map to null.
		return anonymizedBranchNamesByOriginalBranchName.get(branchName);
	}

	/**
	 * Returns the complete mapping from original branch names to their anonymized counterparts. Anonymous branch
	 * names (see {@link GitRefUtils#isAnonymousBranchName(String)}) are mapped to themselves.
	 */
	public Map<String, String> getAnonymizedBranchNamesByOriginalBranchName() {
		return anonymizedBranchNamesByOriginalBranchName;
	}

}
