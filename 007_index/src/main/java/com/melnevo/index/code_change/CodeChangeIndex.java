package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing for each file a timestamp and a list of changed regions in this
 * file
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeChangeIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Index name. */
	public static final String INDEX_NAME = "code-change";

	/**
	 * Value index that is the actual content of the index
	 */
	private final ValueIndex<ChangeRegions> delegate;

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Filters the given findings to those overlapping with a changed code region
	 * with timestamp >= lastChangeTimestamp.
	 */
	public <T extends TrackedFinding> List<T> reduceToFindingsInChangedCode(Collection<T> findings,
			long lastChangeTimestamp) throws StorageException {
		// All needed paths are loaded in one batch instead of one store read per finding.
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings);

		List<T> findingsInChangedCode = new ArrayList<>();
		for (T finding : findings) {
			// Every path of a finding is a key in the map, so the lookup never returns null here.
			if (isInChangedCode(finding, changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	/**
	 * Loads for each finding the corresponding ChangeRegions and returns them in a
	 * uniform path to ChangeRegions' map. If there is no entry for a uniform path,
	 * an error is logged and empty change regions are used for that path.
	 */
	private <T extends TrackedFinding> Map<String, ChangeRegions> loadChangeRegions(Collection<T> findings)
			throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		for (T finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}
		// The set removes duplicate paths; the list fixes an order so the i-th value matches the
		// i-th path.
		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		List<ChangeRegions> changeRegions = delegate.getValues(uniformPathsList);
		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			if (regions == null) {
				LOGGER.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				// An empty set with timestamp 0 makes every finding in that file count as
				// unchanged, unless the threshold is 0 or less.
				regions = new ChangeRegions(0);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	/** Determines whether the finding is overlapping with changed code. */
	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();

		// Findings without a text region, such as those on a whole file, are never counted as
		// changed code.
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}

		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		// Raw offsets are used because the change regions are stored as character offsets.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(),
				textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}

	/** Returns the {@link ChangeRegions} for the given file paths. */
	public List<ChangeRegions> getChangeRegions(List<String> uniformPaths) throws StorageException {
		// The result is aligned with the input paths; entries may be null for paths with no stored
		// value.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns the {@link ChangeRegions} for a given file path or null if no entry
	 * exists.
	 */
	public @Nullable ChangeRegions getChangeRegion(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Sets the given {@link ChangeRegions} for the given paths.
	 */
	public void setChangeRegions(PairList<String, ChangeRegions> changeRegions) throws StorageException {
		delegate.setValues(changeRegions);
	}

	/** Removes the {@link ChangeRegions} for the given paths. */
	public void removeChangeRegions(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

}
