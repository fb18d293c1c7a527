/*
 * Persists build records, version lists, latest versions, scan results, code revisions and ignore
 * rules in one key-value store, telling the kinds apart by a one-letter prefix followed by "#-#",
 * since one key holds one value. Builds are keyed by name and latest version, scan results and
 * code revisions by name and version, version lists and latest versions by name, ignore rules by
 * id, and commit hashes are used as bare keys. Values are serialized with StorageUtils, except
 * latest versions, which are stored as plain string bytes. Removing a version rewrites the sorted
 * version list, drops its scan result, then either deletes the build record or rewrites it under
 * its new latest version.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This index stores build information from JFrog Xray, along with their scan
 * results, build versions, code revisions and ignore rules.
 */
@Index(name = JFrogXrayIndex.INDEX_NAME, valueClasses = {
		BuildInfo.class,
		BuildScanResult.class,
		NameWithVersion.class,
		BuildVersion.class,
		IgnoreViolationRule.class
}, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class JFrogXrayIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "jfrog-xray-index";

	/**
	 * The different prefixes for entries in the index, because the underlying key-value-store does not allow multiple
	 * values for the same key.
	 */
	private enum EStorePrefix {
		BUILDS("b"),
		BUILD_VERSIONS("v"),
		LATEST_BUILD_VERSIONS("n"),
		IGNORE_RULES("i"),
		BUILD_CODE_REVISIONS("c"),
		SCAN_RESULTS("s");

		/**
		 * Appended to each prefix letter and also placed by the key builders between name and
		 * version parts.
		 */
		private static final String SEPARATOR = "#-#";

		private final String prefix;

		EStorePrefix(String prefix) {
			// The stored prefix already ends with the separator, so string concatenation with a
			// constant yields e.g. "v#-#".
			this.prefix = prefix + SEPARATOR;
		}

		@Override
		public String toString() {
			return prefix;
		}
	}

	public JFrogXrayIndex(IStore store) {
		super(store);
	}

	/** Stores the given builds in the index. */
	public void storeBuilds(List<BuildInfo> builds) throws StorageException {
		// Returning early skips a store write with an empty batch.
		if (builds.isEmpty()) {
			return;
		}
		PairList<String, byte[]> mapping = new PairList<>();
		for (BuildInfo build : builds) {
			// The build key ends with the separator, so this prefix removal clears every stored
			// record for this name and leaves one record per name, keyed by its latest version:
			// for build "app" with latest "7", keys under "b#-#app#-#" go and "b#-#app#-#7#-#" is
			// written.
			store.removeByPrefix(makeBuildKey(build.name()));
			mapping.add(makeBuildAndBuildVersionKey(build.name(), build.latestVersion()), StorageUtils.serialize(build));
		}
		store.putWithStrings(mapping);
	}

	/** Returns all builds from the index. */
	public List<BuildInfo> getBuilds() throws StorageException {
		// Lists every entry in the store and filters by the build prefix, so the cost grows with
		// the whole index, not just the builds.
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(this.store);
		return toBuilds(entries.filter((key, value) -> key.startsWith(EStorePrefix.BUILDS.toString())).getSecondList());
	}

	/**
	 * Deserializes the given byte arrays to {@link BuildInfo} objects.
	 * {@code null} is passed through.
	 */
	private static List<BuildInfo> toBuilds(List<byte[]> entries) throws StorageException {
		List<BuildInfo> result = new ArrayList<>();
		for (byte[] entry : entries) {
			// Nulls are kept so that results stay aligned by position with the requested keys,
			// which getBuilds(Collection) relies on when zipping.
			if (entry == null) {
				result.add(null);
				continue;
			}
			result.add((BuildInfo) StorageUtils.deserialize(entry));
		}
		return result;
	}

	/** Stores the given scan results for their builds in the index. */
	public void storeScanResultsForBuilds(List<BuildScanResult> scanResults) throws StorageException {
		if (scanResults.isEmpty()) {
			return;
		}
		PairList<String, byte[]> entries = new PairList<>();
		for (BuildScanResult scanResult : scanResults) {
			// Key is "s#-#name#-#version"; a later result for the same build version replaces the
			// earlier one.
			entries.add(
					makeScanResultKey(scanResult.build().name(), scanResult.build().version()),
					StorageUtils.serialize(scanResult)
			);
		}
		store.putWithStrings(entries);
	}

	/**
	 * Stores the commit hashes for each given build, and additionally for each commit hash the builds that
	 * contain it.
	 */
	public void storeCommitHashesForBuild(PairList<NameWithVersion, ArrayList<String>> buildsWithRevisions)
			throws StorageException {
		PairList<String, byte[]> entries = new PairList();

		SetMap<String, NameWithVersion> buildsByCommitHashes = new SetMap<>();
		for (Pair<NameWithVersion, ArrayList<String>> buildWithCommitHashes : buildsWithRevisions) {
			// Stores the hash list under "c#-#name#-#version", which getRevisionsForBuild reads
			// back.
			entries.add(
					makeBuildCodeRevisionsKey(
							buildWithCommitHashes.getFirst().name(),
							buildWithCommitHashes.getFirst().version()
					),
					StorageUtils.serialize(buildWithCommitHashes.getSecond())
			);
			for (String commitHash : buildWithCommitHashes.getSecond()) {
				// The SetMap groups builds per hash, so a build listed twice for one hash appears
				// once.
				buildsByCommitHashes.add(commitHash, buildWithCommitHashes.getFirst());
			}
		}

		// The commit hash itself is the key, with no prefix, and the value written replaces any
		// list stored under that hash before, so it holds only the builds passed in this call.
		for (Map.Entry<String, Set<NameWithVersion>> commitHashWithBuild : buildsByCommitHashes) {
			entries.add(
					commitHashWithBuild.getKey(),
					StorageUtils.serialize(
							commitHashWithBuild.getValue().stream().collect(CollectionUtils.toArrayList())
					)
			);
		}
		store.putWithStrings(entries);
	}

	/** Returns all revisions that a given build encompasses */
	public List<String> getRevisionsForBuild(NameWithVersion build) throws StorageException {
		// A build with no stored revisions yields an empty list rather than null.
		byte[] value = store.getWithString(makeBuildCodeRevisionsKey(build.name(), build.version()));
		if (value == null) {
			return Collections.emptyList();
		}
		return (List<String>) StorageUtils.deserialize(value);
	}

	/**
	 * Returns all build scan results for the given {@link NameWithVersion}s.
	 */
	public List<BuildScanResult> getScanResultsForBuilds(List<NameWithVersion> buildVersions) throws StorageException {
		// The batch read returns one slot per key, null where nothing is stored; nulls are
		// skipped, so the result can be shorter than the input and is not aligned with it.
		List<byte @Nullable []> rawValues = store.getWithStrings(
				buildVersions.stream().map(version -> makeScanResultKey(version.name(), version.version())).toList()
		);
		List<BuildScanResult> result = new ArrayList<>();
		for (byte[] rawValue : rawValues) {
			if (rawValue != null) {
				result.add((BuildScanResult) StorageUtils.deserialize(rawValue));
			}
		}
		return result;
	}

	/**
	 * Returns the build versions list for the given build from the index.
	 */
	public ArrayList<BuildVersion> getBuildVersions(String buildName) throws StorageException {
		// Returns a fresh mutable list when nothing is stored, so callers can sort and remove from
		// it.
		byte[] entries = this.store.getWithString(makeBuildVersionKey(buildName));
		if(entries == null) {
			return new ArrayList<>();
		}
		return (ArrayList<BuildVersion>) StorageUtils.deserialize(entries);
	}

	/** Returns matching builds for the given build names with versions. */
	public Map<NameWithVersion, @Nullable BuildInfo> getBuilds(Collection<NameWithVersion> buildsWithVersion)
			throws StorageException {
		List<byte[]> entries = this.store.getWithStrings(
				buildsWithVersion.stream()
						.map(buildNameWithVersion -> makeBuildAndBuildVersionKey(buildNameWithVersion.name(),
								buildNameWithVersion.version())).toList());

		// Pairs each requested name and version with its decoded build, or null if absent, by
		// position.
		return PairList.zip(buildsWithVersion.stream().toList(), toBuilds(entries)).toMap();
	}

	// Each name's entire version list is written under "v#-#name#-#", replacing the list stored
	// before.
	public void storeBuildVersions(PairList<String, ArrayList<BuildVersion>> buildNameWithVersions)
			throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (Pair<String, ArrayList<BuildVersion>> buildNameWithVersion : buildNameWithVersions) {
			values.add(makeBuildVersionKey(buildNameWithVersion.getFirst()),
					StorageUtils.serialize(buildNameWithVersion.getSecond()));
		}
		this.store.putWithStrings(values);
	}

	public SetMap<String, NameWithVersion> getBuildsForRevisions(List<String> revisions)
			throws StorageException {
		SetMap<String, NameWithVersion> result = new SetMap<>();
		// Revisions are looked up as raw keys, matching how storeCommitHashesForBuild writes them;
		// slot i belongs to revisions.get(i).
		List<byte @Nullable[]> entries = this.store.getWithStrings(revisions);

		for (int i = 0; i < entries.size(); i++) {
			byte[] entry = entries.get(i);
			if (entry != null) {
				result.addAll(revisions.get(i), (Collection<NameWithVersion>) StorageUtils.deserialize(entry));
			}
		}
		return result;
	}

	public void storeIgnoreRules(List<IgnoreViolationRule> ignoreRules) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (IgnoreViolationRule ignoreRule : ignoreRules) {
			// Key is "i#-#" plus the rule id, the same form getIgnoreRule and deleteIgnoreRules
			// build.
			values.add(EStorePrefix.IGNORE_RULES + ignoreRule.id(),
					StorageUtils.serialize(ignoreRule));
		}
		this.store.putWithStrings(values);
	}

	public List<IgnoreViolationRule> getIgnoreRules()
			throws StorageException {
		// The prefix scan returns keys and values; only the values are decoded.
		PairList<byte[], byte[]> values = this.store.getEntriesStartingWith(EStorePrefix.IGNORE_RULES.toString());
		List<IgnoreViolationRule> rules = new ArrayList<>();
		for (Pair<byte[], byte[]> value : values) {
			rules.add((IgnoreViolationRule) StorageUtils.deserialize(value.getSecond()));
		}
		return rules;
	}

	public @Nullable IgnoreViolationRule getIgnoreRule(String ruleId) throws StorageException {
		byte[] rule = this.store.getWithString(EStorePrefix.IGNORE_RULES + ruleId);
		if (rule == null) {
			return null;
		}
		return (IgnoreViolationRule) StorageUtils.deserialize(rule);
	}

	public void storeLatestBuildVersions(Map<String, String> newestVersionByBuildName) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		// The version is stored as string bytes, not a serialized object, and
		// getLatestBuildsVersions reads it back with bytesToString.
		newestVersionByBuildName.forEach(
				(buildName, latestVersion) -> values.add(EStorePrefix.LATEST_BUILD_VERSIONS + buildName,
						StringUtils.stringToBytes(latestVersion)));
		this.store.putWithStrings(values);
	}

	public Map<String, String> getLatestBuildsVersions() throws StorageException {
		Map<String, String> result = new HashMap<>();
		PairList<byte[], byte[]> rawEntries = this.store.getEntriesStartingWith(
				EStorePrefix.LATEST_BUILD_VERSIONS.toString());
		for (int i = 0; i < rawEntries.size(); i++) {
			String buildName = StringUtils.bytesToString(rawEntries.getFirst(i));
			String latestVersion = StringUtils.bytesToString(rawEntries.getSecond(i));
			// Stripping the prefix recovers the build name: key "n#-#app" becomes "app".
			result.put(StringUtils.stripPrefix(buildName, EStorePrefix.LATEST_BUILD_VERSIONS.toString()),
					latestVersion);
		}
		return result;
	}

	public void deleteIgnoreRules(List<String> ignoreRuleIds) throws StorageException {
		this.store.removeWithStrings(
				ignoreRuleIds.stream().map(id -> EStorePrefix.IGNORE_RULES.toString() + id).toList());
	}

	public void deleteAllVersionsForBuildNames(List<String> buildsNamesToDelete) throws StorageException {
		// For each name this collects four prefixes: build records, version list, latest version
		// and scan results; each is then removed by prefix, so scan results for every version of
		// the name are covered.
		List<String> deleteKeys = buildsNamesToDelete.stream().map(JFrogXrayIndex::makeBuildKey)
				.collect(CollectionUtils.toArrayList());
		deleteKeys.addAll(buildsNamesToDelete.stream().map(JFrogXrayIndex::makeBuildVersionKey)
				.toList());
		deleteKeys
				.addAll(buildsNamesToDelete.stream().map(buildName -> EStorePrefix.LATEST_BUILD_VERSIONS + buildName)
						.toList());
		deleteKeys.addAll(buildsNamesToDelete.stream().map(buildName -> EStorePrefix.SCAN_RESULTS + buildName).toList());
		for (String deleteKey : deleteKeys) {
			this.store.removeByPrefix(deleteKey);
		}
	}

	public void deleteBuildVersion(String buildName, String buildVersionToRemove) throws StorageException {
		// The following comparator parses each createdAt as an ISO instant and compares B before
		// A, giving descending time order.
		ArrayList<BuildVersion> buildVersions = getBuildVersions(buildName);
		// newest version first
		buildVersions.sort(
				(versionA, versionB) -> Long.compare(Instant.parse(versionB.createdAt()).toEpochMilli(),
						Instant.parse(versionA.createdAt()).toEpochMilli())
		);
		// After sorting, the first entry is the newest; this needs a non-empty list. Example: "5"
		// at t1 and "7" at a later t2 sort to [7, 5], so the old latest is "7" and removing "7"
		// sets wasLatestVersion.
		String oldLatestVersion = buildVersions.getFirst().version();
		boolean wasLatestVersion = oldLatestVersion.equals(buildVersionToRemove);

		// Drops every entry whose version string matches.
		buildVersions.removeIf(version -> version.version().equals(buildVersionToRemove));

		// The shortened list, even if empty, replaces the stored one before the build record is
		// touched.
		storeBuildVersions(PairList.from(buildName, buildVersions));
		this.store.removeWithString(makeScanResultKey(buildName, buildVersionToRemove));
		// An empty list means the last version went, so the build record and latest-version entry
		// are deleted instead of rewritten.
		if (buildVersions.isEmpty()) {
			removeBuild(buildName, oldLatestVersion);
		} else {
			updateBuild(buildName, oldLatestVersion, buildVersions, wasLatestVersion);
		}
	}

	private void updateBuild(String buildName, String oldLatestVersion, ArrayList<BuildVersion> buildVersions,
			boolean wasLatestVersion) throws StorageException {
		// The build record is read under its old latest version; if none is stored, the method
		// returns without changing the record or the latest-version entry.
		BuildInfo oldBuildInfo = getBuilds(List.of(new NameWithVersion(buildName, oldLatestVersion)))
				.get(new NameWithVersion(buildName, oldLatestVersion));
		if (oldBuildInfo == null) {
			return;
		}
		// The list is still sorted newest first, so in the example [5] gives "5" as the new
		// latest.
		String newLatestVersion = buildVersions.getFirst().version();
		String newLatestBuildTime = getNewLatestBuildTime(wasLatestVersion, buildVersions, oldBuildInfo);
		// The version count drops by one; name, repository, update time, base URL and project key
		// are copied unchanged.
		BuildInfo updatedBuildInfo = new BuildInfo(oldBuildInfo.name(), oldBuildInfo.buildRepository(),
				newLatestVersion, newLatestBuildTime, oldBuildInfo.numberOfVersions() - 1,
				oldBuildInfo.updatedAt(), oldBuildInfo.providerBaseUrl(), oldBuildInfo.externalProjectKey());
		// storeBuilds clears all records for the name before writing this one under the new latest
		// version key.
		storeBuilds(List.of(updatedBuildInfo));
		// Only when the latest version changed does the key from the old latest go and the "n#-#"
		// entry point at the new latest.
		if (wasLatestVersion) {
			this.store.removeWithString(makeBuildAndBuildVersionKey(buildName, oldLatestVersion));
			storeLatestBuildVersions(Map.of(buildName, newLatestVersion));
		}
	}

	private void removeBuild(String buildName, String oldLatestVersion)
			throws StorageException {
		// The version list was already written empty by the caller, so only the build record and
		// latest-version entry remain to remove.
		this.store.removeWithString(makeBuildAndBuildVersionKey(buildName, oldLatestVersion));
		this.store.removeWithString(EStorePrefix.LATEST_BUILD_VERSIONS + buildName);
	}

	private static String getNewLatestBuildTime(boolean wasLatestVersion, ArrayList<BuildVersion> buildVersions,
			BuildInfo oldBuildInfo) {
		// Removing an older version leaves the latest build time as it was; otherwise the new
		// newest version's creation time is used.
		if (!wasLatestVersion) {
			return oldBuildInfo.latestBuildTime();
		}
		return buildVersions.getFirst().createdAt();
	}

	// Example: "s#-#app#-#7", with no trailing separator.
	private static String makeScanResultKey(String buildName, String buildNumber) {
		return EStorePrefix.SCAN_RESULTS + buildName + EStorePrefix.SEPARATOR + buildNumber;
	}

	// Example: "v#-#app#-#".
	private static String makeBuildVersionKey(String buildName) {
		return EStorePrefix.BUILD_VERSIONS + buildName + EStorePrefix.SEPARATOR;
	}

	// This prefix is shared by every build record of one name, which storeBuilds and
	// deleteAllVersionsForBuildNames use for prefix removal.
	private static String makeBuildKey(String buildName) {
		return EStorePrefix.BUILDS + buildName + EStorePrefix.SEPARATOR;
	}

	// Example: "b#-#app#-#7#-#".
	private static String makeBuildAndBuildVersionKey(String buildName, String buildVersion) {
		return makeBuildKey(buildName) + buildVersion + EStorePrefix.SEPARATOR;
	}

	// Example: "c#-#app#-#7".
	private static @NonNull String makeBuildCodeRevisionsKey(String buildName, String buildVersion) {
		return EStorePrefix.BUILD_CODE_REVISIONS + buildName + EStorePrefix.SEPARATOR + buildVersion;
	}
}
