package com.melnevo.index.architecture.incremental;

import com.melnevo.index.architecture.assessment.shared.Dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index storing the mapping from an architecture to {@link DependencyValueClass} objects. This provides the
 * foundation for tracking relationships between different components within the architecture. For efficient data
 * retrieval and filtering, each component-to-component dependency is stored under a unique, composite key:
 *
 * <p>{@code [architectureName]##[sourceComponentName]##[targetComponentName]}</p>
 *
 * <p>This key structure is crucial for partitioned access, allowing data for a specific architecture to be
 * queried or invalidated efficiently.</p>
 */
@Index(name = ArchitectureComponentDependencyIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureComponentDependencyIndex extends IndexBase implements IProjectIndex {

	/**
	 * Values are stored under keys of the form architecture##source##target, e.g.
	 * "arch.architecture##UI##Core".
	 */
	private final ValueIndex<DependencyValueClass> delegate;
	private static final String SEPARATOR = "##";
	public static final String INDEX_NAME = "architecture-component-dependency";

	public ArchitectureComponentDependencyIndex(IStore store) {
		super(store);
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the provided dependencies for the given architecture, each under the key built from the architecture
	 * name and the names of its source and target components.
	 */
	public void setArchitecturesAndChanges(String architectureName, List<Dependency> dependencies)
			throws StorageException {
		PairList<String, DependencyValueClass> values = new PairList<>();
		for (Dependency dependency : dependencies) {
			// Writing the same source and target pair again replaces the previous value under the
			// same key.
			String key = makeKey(architectureName, dependency.getSource().getName(), dependency.getTarget().getName());
			DependencyValueClass dto = new DependencyValueClass(dependency);
			values.add(key, dto);
		}
		delegate.setValues(values);
	}

	/** Returns the {@link DependencyValueClass} objects associated with the given architecture. */
	public List<DependencyValueClass> getDependencies(String architectureName) throws StorageException {
		// The separator is appended so that architecture "a" does not also match keys of an
		// architecture named "a2".
		PairList<String, DependencyValueClass> entriesStartingWith = delegate
				.getEntriesStartingWith(architectureName + SEPARATOR);
		return entriesStartingWith.extractSecondList();
	}

	/**
	 * Returns the {@link DependencyValueClass} objects associated with given list of component names and given
	 * architecture.
	 */
	public List<DependencyValueClass> getDependencies(String architectureName, PairList<String, String> componentNames)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (Pair<String, String> componentName : componentNames) {
			String key = makeKey(architectureName, componentName.getFirst(), componentName.getSecond());
			keys.add(key);
		}
		return delegate.getValues(keys);
	}

	/** Removes all {@link DependencyValueClass} objects associated with given list of architecture names. */
	public void removeDependencies(List<String> architectureNames) throws StorageException {
		// Prefixes here are the bare architecture names without the separator, so removing "a"
		// also removes entries of any architecture whose name starts with "a".
		delegate.removeEntriesStartingWith(architectureNames);
	}

	/** Removes the specified list of {@link DependencyValueClass} objects associated with the given architecture. */
	public void removeDependencies(String architectureName, List<Dependency> dependencies) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		for (Dependency dependency : dependencies) {
			String key = makeKey(architectureName, dependency.getSource().getName(), dependency.getTarget().getName());
			keysToDelete.add(key);
		}
		delegate.removeValues(keysToDelete);
	}

	/** Removes the given list of type dependencies from the {@link DependencyValueClass} value. */
	public void removeDependencies(String architectureName,
			Map<String, ComponentDependencyContainer.ComponentDependency> deletedDependencies) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		PairList<String, DependencyValueClass> keysToUpdate = new PairList<>();
		for (var dependency : deletedDependencies.entrySet()) {
			String key = makeKey(architectureName, dependency.getValue().sourceComponent(),
					dependency.getValue().targetComponent());
			// Pairs with no stored value are skipped silently.
			DependencyValueClass value = delegate.getValue(key);
			if (value == null) {
				continue;
			}
			value.removeTypeDependencies(dependency.getValue().typeDependencies());
			// A component pair left with no type dependencies is deleted rather than stored empty.
			if (value.getDependencies().isEmpty()) {
				keysToDelete.add(key);
			} else {
				keysToUpdate.add(key, value);
			}
		}
		// Deletions and updates touch disjoint keys, so the order of these two writes does not
		// change the result.
		delegate.removeValues(keysToDelete);
		delegate.setValues(keysToUpdate);
	}

	private static String makeKey(String architectureName, String source, String target) {
		// Names that themselves contain "##" would produce ambiguous keys, since the parts are
		// joined without escaping.
		return architectureName + SEPARATOR + source + SEPARATOR + target;
	}
}
