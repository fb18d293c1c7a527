package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * History index of unmanaged issue keys.
 */
@Index(name = IssueUnmanagedKeysHistoryIndex.INDEX_NAME, valueClasses = {byte[].class}, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class IssueUnmanagedKeysHistoryIndex extends WorkItemUnmanagedKeysHistoryIndex<MelnevoIssue, Set<UniformPath>> {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "issues-unmanaged-keys";

	/**
	 * The describer for the item keys in this index.
	 */
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/**
	 * Constructor.
	 */
	public IssueUnmanagedKeysHistoryIndex(IStore store) {
		// Issue keys are described by a shared IssueDescriber.
		super(store, DESCRIBER);
	}

	/**
	 * Converts the given updated unmanaged keys into a format compatible with this index. {@code null} values are
	 * interpreted as empty sets.
	 * <p>
	 * For issues, it calculates an {@code affectedFiles} value that indicates the number of affected files
	 * matching an issue. If zero, the issue is not indirectly matching with any file.
	 */
	@Override
	protected Map<String, String> convertUpdates(@Nullable Set<UniformPath> updatedEntries) {
		// A null input counts as zero affected files, the same as an empty set.
		if (updatedEntries == null) {
			updatedEntries = Collections.emptySet();
		}

		// Only the count is stored; for example, three paths give "3".
		return Map.of("affectedFiles", String.valueOf(updatedEntries.size()));
	}

	/**
	 * Returns the default value for the given key.
	 */
	@Override
	protected String getDefaultValue(String unmanagedKey) {
		// "affectedFiles" is the only key this index writes; any other key signals an
		// inconsistency.
		switch (unmanagedKey) {
			case "affectedFiles":
				// Zero means the issue matches no file indirectly.
				return String.valueOf(0);

			default:
				throw new IllegalStateException("Unknown key: " + unmanagedKey);
		}
	}
}
