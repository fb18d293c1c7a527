/*
 * Matches the configured critical-change regexes of each badge against the changed files and
 * changed methods of a merge request, and turns each hit into a location. Regexes containing the
 * separator are matched against methods and all others against file paths, and both kinds of hit
 * are collected per badge. Moved files get their origin path attached from a map built once per
 * call of findCriticalChanges. Method locations then get line ranges from the line info index,
 * which the constructor opens at the source commit.
 */
package com.melnevo.index.merge_request.critical_changes;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Find matches between critical change regexes from the configuration and a list of changed files and methods.
 */
public class MergeRequestCriticalChangeMatcher {

	/**
	 * A configured regex containing this character is split into a file-path part and a
	 * method-name part; regexes without it match whole file paths.
	 */
	private static final String METHOD_NAME_SEPARATOR = "#";
	private final List<CriticalChangeBadgesConfigurationEntry> configuredCriticalBadges;
	private final List<MergeRequestChangedMethod> changedMethods;
	private final List<String> changedFilesPaths;
	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	/**
	 * May be null, in which case no origin paths are looked up.
	 */
	private final MergeBaseInfo mergeBase;
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Opens the line info index here, so a storage failure surfaces on construction and not on
	 * matching.
	 */
	public MergeRequestCriticalChangeMatcher(List<CriticalChangeBadgesConfigurationEntry> configuredCriticalBadges,
											 List<String> changedFilesPaths, List<MergeRequestChangedMethod> changedMethods,
											 RepositoryLogIndex repositoryLogIndex, ProjectStorageSystem projectStorageSystem,
											 CommitDescriptor sourceCommit,
											 MergeBaseInfo mergeBase) throws StorageException {
		this.configuredCriticalBadges = configuredCriticalBadges;
		this.changedMethods = changedMethods;
		this.changedFilesPaths = changedFilesPaths;
		this.projectStorageSystem = projectStorageSystem;
		this.mergeBase = mergeBase;
		this.repositoryLogIndex = repositoryLogIndex;
		this.tokenElementLineInfoIndex = projectStorageSystem
				.openProjectIndex(TokenElementLineInfoIndex.class, HistoryAccessOption.readCommit(sourceCommit));
	}

	/**
	 * Maps the string form of each moved file's current uniform path to its parsed origin path;
	 * files that were not moved are absent, so lookups for them yield null.
	 */
	private Map<String, UniformPath> buildUniformPathToOriginPathMap() throws StorageException {
		// Nothing to do without a merge base
		if (mergeBase == null) {
			return Collections.emptyMap();
		}
		List<CommitDescriptor> relevantCommits = MergeRequestUtils
				.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		// No commits in the merge request means no moved files to resolve.
		if (relevantCommits.isEmpty()) {
			return Collections.emptyMap();
		}
		List<TokenElementChurnWithOriginInfo> changedFiles = MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBase, repositoryLogIndex, projectStorageSystem);
		// Only entries with an origin path are kept, since only moved files need one.
		return changedFiles.stream().filter(info -> info.getOriginPath() != null)
				.collect(Collectors.toMap(TokenElementChurnInfo::getUniformPath, info -> UniformPath.parse(info.getOriginPath())));
	}

	/**
	 * Returns a data structure comprising all configured critical changes together with the file locations and method
	 * locations (within these files) that match any of the patterns of the respective category. If no critical changes
	 * were found, for either none of the badges matched or there were no configured regexes, the returned info contains
	 * an empty set.
	 */
	public MergeRequestCriticalChangeInfo findCriticalChanges() throws StorageException {
		Set<MergeRequestCriticalChange> matchedCriticalChanges = new HashSet<>();
		Map<String, UniformPath> uniformPathToOriginPathMap = buildUniformPathToOriginPathMap();
		for (CriticalChangeBadgesConfigurationEntry configuredBadge : configuredCriticalBadges) {
			// Method matches come first; file matches are appended to the same list, which is why
			// every matcher returns a mutable list.
			List<MergeRequestCriticalChangeLocation> matchedLocations = findMatchingMethods(configuredBadge.criticalChangeRegexes(), uniformPathToOriginPathMap);
			matchedLocations.addAll(findMatchingFiles(configuredBadge.criticalChangeRegexes(), uniformPathToOriginPathMap));
			// Line ranges are filled in before the badge is recorded, so the stored locations
			// carry them.
			setLineRangesForMethodLocations(matchedLocations);
			// A badge with no hit at all is left out, which makes the result empty when nothing
			// matched.
			if (!matchedLocations.isEmpty()) {
				matchedCriticalChanges.add(new MergeRequestCriticalChange(configuredBadge, matchedLocations));
			}
		}
		return new MergeRequestCriticalChangeInfo(matchedCriticalChanges);
	}

	/**
	 * Resolves the line range for each method location against the indexed line info of its file. Locations whose file
	 * has no line offset converter keep only their offsets.
	 */
	private void setLineRangesForMethodLocations(List<MergeRequestCriticalChangeLocation> matchedLocations)
			throws StorageException {
		// Collects the files of all locations, file locations included, so a single index query
		// covers every lookup.
		Set<UniformPath> methodFilePaths = CollectionUtils.mapToSet(matchedLocations,
				MergeRequestCriticalChangeLocation::getUniformFilePath);
		if (methodFilePaths.isEmpty()) {
			return;
		}
		Map<String, TokenElementLineInfo> byPath =
				tokenElementLineInfoIndex.getLineInfosByPaths(CollectionUtils.map(methodFilePaths, UniformPath::toString));
		for (MergeRequestCriticalChangeLocation location : matchedLocations) {
			// File locations have no offsets to convert and keep line numbers of -1.
			if (!location.isMethodLocation()) {
				continue;
			}
			TokenElementLineInfo lineInfo = byPath.get(location.getUniformFilePath().toString());
			// Without indexed line info for the file, the location keeps only its offsets and its
			// line numbers stay -1.
			if (lineInfo != null) {
				location.setMethodLineRange(lineInfo.getRawLineOffsetConverter());
			}
		}
	}

	/** Returns a list of changed files that match at least one of the given regexes. */
	private List<MergeRequestCriticalChangeLocation> findMatchingFiles(List<String> criticalChangeRegexes, Map<String, UniformPath> uniformPathToOriginPathMap) {
		// Only separator-free regexes count here; method regexes are handled by
		// findMatchingMethods.
		IncludeExcludeRegexSupport fileRegexes = new IncludeExcludeRegexSupport(criticalChangeRegexes.stream()
				.filter(regex -> !regex.contains(METHOD_NAME_SEPARATOR))
				.toList(), Collections.emptyList());
		// A badge configured with only method regexes yields no file matches.
		if (fileRegexes.getIncludePatterns().isEmpty()) {
			return new ArrayList<>();
		}
		// distinct() makes a path listed twice give one location; the origin map is keyed by the
		// path's string form.
		return changedFilesPaths.stream().distinct().filter(fileRegexes::isIncluded).map(UniformPath::parse)
				.map(path -> MergeRequestCriticalChangeLocation.forChangedFile(path, uniformPathToOriginPathMap.get(path.toString()))).collect(Collectors.toCollection(ArrayList::new));
	}

	/** Returns a list of changed methods that match at least one of the given regexes. */
	private List<MergeRequestCriticalChangeLocation> findMatchingMethods(List<String> criticalChangeRegexes, Map<String, UniformPath> uniformPathToOriginPathMap) {
		List<String> methodRegexes = criticalChangeRegexes.stream().filter(regex -> regex.contains(METHOD_NAME_SEPARATOR)).toList();
		if (methodRegexes.isEmpty()) {
			return new ArrayList<>();
		}

		List<String> filePathRegexParts = new ArrayList<>();
		List<String> methodNameRegexParts = new ArrayList<>();
		for (String methodRegex : methodRegexes) {
			// For example "src/.*Dao\.java#save.*" gives file part "src/.*Dao\.java" and method
			// part "save.*"; with more than one separator, as in "a#b#c", the method part is the
			// remaining pieces joined without it, "bc".
			String[] split = methodRegex.split(METHOD_NAME_SEPARATOR);
			CCSMAssert.isTrue(split.length > 1,
					"Cannot happen. We filter for regexes that have the separator. Mismatching regex: " + methodRegex);
			filePathRegexParts.add(split[0]);
			methodNameRegexParts.add(Arrays.stream(split).skip(1).reduce("", String::concat));
		}
		// File parts and method parts are pooled separately across all method regexes of the
		// badge, so a method matches when its file fits any file part and its name fits any method
		// part, even if the two come from different regexes.
		IncludeExcludeRegexSupport filePathRegexSupport = new IncludeExcludeRegexSupport(filePathRegexParts,
				Collections.emptyList());
		IncludeExcludeRegexSupport methodNameRegexSupport = new IncludeExcludeRegexSupport(methodNameRegexParts,
				Collections.emptyList());
		// The origin path is looked up by the method's file path, giving null for files that were
		// not moved.
		return CollectionUtils.filterAndMap(changedMethods,
				method -> filePathRegexSupport.isIncluded(method.getFilePath().toString()) &&
						methodNameRegexSupport.isIncluded(method.methodName()),
				method -> MergeRequestCriticalChangeLocation.forChangedMethod(method,
						uniformPathToOriginPathMap.get(method.getFilePath().toString())));
	}

}
