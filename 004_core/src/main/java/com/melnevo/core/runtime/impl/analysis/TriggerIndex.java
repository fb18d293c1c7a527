package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The index that contains configured triggers and information associated with them.
 *
 */
@Index(name = TriggerIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClassNames = "com.melnevo.index.check.CheckOptionStore")
public class TriggerIndex implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "trigger";

	/** The delegate for the index. */
	private final ValueIndex<TriggerDescription> triggerDelegate;

	/** The delegate for the index. */
	private final SimpleCrudIndex<EAnalysisState, HashSet<Class<? extends PostRevisionAnalysisTriggerBase>>> postRevisionTriggersDelegate;

	/** The delegate for the index. Saves the trigger names of the build completeness triggers that should be executed */
	private final KeysOnlyIndex postBuildCompletenessTriggersDelegate;

	/** Standard constructor */
	public TriggerIndex(IStore store) {
		// All three delegates share one store, each in its own partition so their keys cannot
		// clash.
		this.triggerDelegate = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, "trigger-descriptions"));
		this.postRevisionTriggersDelegate = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "post-revision-triggers"),
				ISerializer.forEnumOrdinal(EAnalysisState.class), ISerializer.forSerializable());
		this.postBuildCompletenessTriggersDelegate = new KeysOnlyIndex(
				new DelegatingPartitionStore(store, "post-build-completeness-triggers"));
	}

	/**
	 * Gets the PostRevisionAnalysisTriggers for a specific analysis state. @Returns
	 * Empty HashSet if no such triggers were configured.
	 */
	public HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionAnalysisTriggers(EAnalysisState analysisState) throws StorageException {
		// A state with no entry gives a fresh, empty set that is not yet stored.
		return this.postRevisionTriggersDelegate.get(analysisState).orElseGet(HashSet::new);
	}

	/**
	 * Gets the names of the build completeness reporting triggers. @Returns
	 * an Collection of the names of the build completeness reporting triggers
	 */
	public Collection<String> getPostBuildCompletenessAnalysisTriggers() throws StorageException {
		return this.postBuildCompletenessTriggersDelegate.listKeys();
	}

	/**
	 * Add a PostRevisionAnalysisTrigger, that is executed when the revision has a certain {@link
	 * EAnalysisState}
	 */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
											   Class<? extends PostRevisionAnalysisTriggerBase> postRevisionTriggerClass) throws StorageException {
		// This is a read-modify-write of the whole set without locking, so two adds at the same
		// time can lose one of them.
		HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> triggers = getPostRevisionAnalysisTriggers(analysisState);
		triggers.add(postRevisionTriggerClass);
		// The whole set is written back; adding a class that is already there leaves it unchanged.
		postRevisionTriggersDelegate.put(analysisState, triggers);
	}

	/**
	 * Add a TriggerName that should be executed at the end of a build process to build completeness calculation.
	 */
	public void addPostBuildCompletenessAnalysisTrigger(String postBuildCompletenessTriggerName) throws StorageException {
		// Only the name is kept as a key, so adding the same name twice keeps a single entry.
		postBuildCompletenessTriggersDelegate.storeKey(postBuildCompletenessTriggerName);
	}

	/**
	 * Removes all triggers.
	 */
	public void removeAllTriggers() throws StorageException {
		// This clears only the trigger descriptions; post-revision and build completeness triggers
		// are kept.
		this.triggerDelegate.removeAllEntries();
	}

	/**
	 * Set all triggers at once.
	 */
	public void setTriggers(PairList<String, TriggerDescription> triggerDescriptions) throws StorageException {
		this.triggerDelegate.setValues(triggerDescriptions);
	}

	/**
	 * Returns all the triggers of a project.
	 */
	public PairList<String, TriggerDescription> getAllTriggers() throws StorageException {
		return this.triggerDelegate.getAllEntries();
	}

	/**
	 * Returns the names of all the triggers of a project.
	 */
	public List<String> getAllTriggerNames() throws StorageException {
		return this.triggerDelegate.getAllKeys();
	}

	/**
	 * Returns the trigger parameter set of a trigger of a project.
	 */
	public TriggerDescription getTrigger(String triggerName) throws StorageException {
		// What comes back for an unknown name depends on ValueIndex.
		return this.triggerDelegate.getValue(triggerName);
	}

	/**
	 * Returns the trigger parameter set of a list of triggers of a project.
	 */
	public List<TriggerDescription> getTriggers(List<String> triggerNames) throws StorageException {
		return this.triggerDelegate.getValues(triggerNames);
	}

	/**
	 * Sets a trigger parameter set.
	 */
	public void setTrigger(String triggerName, TriggerDescription triggerDescription) throws StorageException {
		this.triggerDelegate.setValue(triggerName, triggerDescription);
	}

	/**
	 * Removes the trigger of a project.
	 */
	public void removeTrigger(String triggerName) throws StorageException {
		this.triggerDelegate.removeValue(triggerName);
	}
}
