package com.melnevo.index.resource.rust;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the {@link RustCrateInfo} (including the library entry point path) for
 * each Rust crate, keyed by crate name. The entry point path follows the same
 * logic as Cargo.toml {@code [lib].path}: if a custom path is given inside
 * {@code [lib]}, that path is used. Otherwise, {@code src/lib.rs} is used.
 *
 * Populated by {@link RustCargoTomlSynchronizer} during analysis; used during
 * Rust preprocessing (see {@link IndexAwareRustPreprocessor}) to look up
 * crates by name or by contained file.
 */
@Index(name = "rust-crate-paths", options = EStorageOption.BRANCHED, valueClasses = {RustCrateInfo.class})
public class RustCratePathsIndex implements IProjectIndex {

	private final ValueIndex<RustCrateInfo> delegate;

	public RustCratePathsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public void storeCrateInfo(PairList<String, RustCrateInfo> crateNamesToInfo) throws StorageException {
		// Entries are keyed by crate name; storing a name again replaces its previous info.
		delegate.setValues(crateNamesToInfo);
	}

	/**
	 * Removes all index entries whose crate info maps to one of {@code libPaths}.
	 * Called during incremental updates when a {@code Cargo.toml} is removed, to
	 * clean up path entries owned by the deleted manifest.
	 */
	public void removeStoredCratePathsForLibPaths(Set<String> libPaths) throws StorageException {
		// Scans all entries, since the index is keyed by crate name and not by lib path; an empty
		// set removes nothing.
		List<String> keysToDelete = delegate.getAllEntries().stream()
				.filter(entry -> libPaths.contains(entry.getSecond().libPath()))
				.map(org.solmerio.lib.commons.collections.ImmutablePair::getFirst)
				.toList();
		delegate.removeValues(keysToDelete);
	}

	public Optional<RustCrateInfo> getCrateInfo(String crateName) throws StorageException {
		return Optional.ofNullable(delegate.getValue(crateName));
	}

	/**
	 * Returns the uniform path of the library entry point for the crate with the
	 * given name, or {@link Optional#empty()} if not found.
	 *
	 * Convenience wrapper around {@link #getCrateInfo(String)}.
	 */
	public Optional<String> getLibPathForCrateName(String crateName) throws StorageException {
		return getCrateInfo(crateName).map(RustCrateInfo::libPath);
	}

	/**
	 * Returns all stored crate info entries (crate name → rust crate info).
	 * Used by {@link RustCargoTomlSynchronizer#handleCargoTomlDeletions()} to match
	 * a deleted {@code Cargo.toml}'s crate against remaining sources.
	 */
	public PairList<String, RustCrateInfo> getAllCrateInfo() throws StorageException {
		PairList<String, RustCrateInfo> result = new PairList<>();
		for (org.solmerio.lib.commons.collections.ImmutablePair<String, RustCrateInfo> entry : delegate.getAllEntries()) {
			result.add(entry.getFirst(), entry.getSecond());
		}
		return result;
	}

	/**
	 * Finds the {@link RustCrateInfo} whose crate directory (the parent directory of
	 * the crate's {@code lib.rs}) is a prefix of the given {@code uniformPath}.
	 * Returns empty when no crate owns the file.
	 *
	 * This is used to look up per-crate environment variables (e.g.
	 * {@code CARGO_PKG_NAME}, {@code CARGO_PKG_VERSION}) that must be available
	 * when preprocessing a file belonging to that crate.
	 */
	public Optional<RustCrateInfo> findCrateForFile(String uniformPath) throws StorageException {
		// Returns the first match in index iteration order; with nested crates an outer crate may
		// be returned for a file of an inner one.
		for (org.solmerio.lib.commons.collections.ImmutablePair<String, RustCrateInfo> entry : delegate.getAllEntries()) {
			RustCrateInfo info = entry.getSecond();
			String libPath = info.libPath();
			// The crate directory is the parent of the lib.rs file
			int lastSlash = libPath.lastIndexOf('/');
			// Example: "a/b/src/lib.rs" gives crate directory "a/b/src", so only files under src
			// match, not a build script beside the manifest.
			String crateDir = lastSlash > 0 ? libPath.substring(0, lastSlash) : "";
			// For a root lib path like "lib.rs" the crate directory is empty, so only an empty
			// uniform path matches; the trailing "/" keeps "a/bc" from matching "a/b".
			if (uniformPath.startsWith(crateDir + "/") || uniformPath.equals(crateDir)) {
				return Optional.of(info);
			}
		}
		return Optional.empty();
	}
}
