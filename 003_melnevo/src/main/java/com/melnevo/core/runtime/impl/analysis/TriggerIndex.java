package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jspecify.annotations.Nullable;

/**
 * Index for storing trigger descriptions and relations.
 */
@Index(name = TriggerIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClassNames = "com.melnevo.index.check.CheckOptionStore")
public class TriggerIndex implements IProjectIndex {

	public static final String INDEX_NAME = "trigger";

	private final SimpleCrudIndex<TriggerId<? extends AnalysisStepBase>, TriggerDescription> triggerDelegate;
	private final SimpleCrudIndex<EAnalysisState, HashSet<Class<? extends PostRevisionAnalysisTriggerBase>>> postRevisionTriggersDelegate;
	private final KeysOnlyIndex<TriggerId<? extends ChangeSynchronizerAnalysisStep>> postBuildCompletenessTriggersDelegate;

	/**
	 * Creates a new TriggerIndex.
	 */
	public TriggerIndex(IStore store) {
		// Each delegate uses its own named partition of the same store, which keeps key spaces
		// from colliding; renaming a partition makes the data stored under the old name
		// unreachable.
		triggerDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "trigger-descriptions"),
				ISerializer.forSerializable(), ISerializer.forSerializable());
		postRevisionTriggersDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "post-revision-triggers"),
				ISerializer.forEnumOrdinal(EAnalysisState.class), ISerializer.forSerializable());
		postBuildCompletenessTriggersDelegate = KeysOnlyIndex.of(new DelegatingPartitionStore(store, "post-build-completeness-triggers"),
				ISerializer.forSerializable());
	}

	/**
	 * Returns a {@link HashSet} that contains the {@link PostRevisionAnalysisTriggerBase} classes. If there is no
	 * {@link HashSet} it returns an empty {@link HashSet}.
	 *
	 * @param analysisState
	 * 		The {@link EAnalysisState} the {@link PostRevisionAnalysisTriggerBase}s need to run after.
	 */
	public HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionAnalysisTriggers(
			EAnalysisState analysisState) throws StorageException {
		// The returned set is a fresh or deserialized copy, so changing it has no effect until it
		// is put back.
		return postRevisionTriggersDelegate.get(analysisState).orElseGet(HashSet::new);
	}

	/**
	 * Get all triggers that need to run after a build is completed.
	 */
	public List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> getPostBuildCompletenessAnalysisTriggers() throws StorageException {
		return postBuildCompletenessTriggersDelegate.listKeys();
	}

	/**
	 * Registers a new trigger that runs after upsert is completed.
	 *
	 * @param analysisState
	 * 		The {@link EAnalysisState} when the {@link PostRevisionAnalysisTriggerBase} should run.
	 * @param postRevisionTriggerClass
	 * 		The {@link PostRevisionAnalysisTriggerBase} that should run.
	 */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> postRevisionTriggerClass) throws StorageException {
		// Read-modify-write without locking: two concurrent additions for the same state can lose
		// one of the classes.
		HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggers = getPostRevisionAnalysisTriggers(
				analysisState);
		postRevisionAnalysisTriggers.add(postRevisionTriggerClass);
		postRevisionTriggersDelegate.put(analysisState, postRevisionAnalysisTriggers);
	}

	/**
	 * Registers a new trigger that runs after a build is completed.
	 *
	 * @param postBuildCompletenessTriggerId
	 * 		The {@link TriggerId} of the trigger that should run after the build is completed.
	 */
	public void addPostBuildCompletenessAnalysisTrigger(
			TriggerId<? extends ChangeSynchronizerAnalysisStep> postBuildCompletenessTriggerId) throws StorageException {
		// Storing an ID that already exists leaves the key set unchanged.
		postBuildCompletenessTriggersDelegate.storeKey(postBuildCompletenessTriggerId);
	}

	/**
	 * Removes all trigger descriptions.
	 */
	public void removeAllTriggers() throws StorageException {
		// Only the descriptions are cleared; post-revision and post-build-completeness
		// registrations stay in place.
		triggerDelegate.clear();
	}

	/**
	 * Sets all the given trigger descriptions, overwriting any existing trigger of the same ID.
	 *
	 * @param triggerDescriptions
	 * 		the trigger descriptions, which should replace the existing triggers.
	 */
	public void setTriggers(Collection<TriggerDescription> triggerDescriptions) throws StorageException {
		// Collectors.toMap throws on duplicate trigger IDs in the input, so nothing is written in
		// that case; triggers that are not in the input are kept, not removed.
		triggerDelegate.put(
				triggerDescriptions.stream().collect(Collectors.toMap(TriggerDescription::getTriggerId, Function.identity())));
	}

	/**
	 * Returns all stored trigger descriptions.
	 */
	public List<TriggerDescription> getAllTriggers() throws StorageException {
		// The result is copied into a new list so callers can change it without touching the index
		// view.
		return new ArrayList<>(triggerDelegate.getEntries().getSecondList());
	}

	/**
	 * Returns the ID of all preconfigured triggers. This only returns triggers that are persisted in
	 * this index.
	 */
	public Collection<TriggerId<? extends AnalysisStepBase>> getAllTriggerIds() throws StorageException {
		return triggerDelegate.getKeys();
	}

	/**
	 * Returns the trigger description with the given ID, if present.
	 */
	public Optional<TriggerDescription> getTrigger(TriggerId<? extends AnalysisStepBase> triggerId) throws StorageException {
		return triggerDelegate.get(triggerId);
	}

	/**
	 * Returns the trigger descriptions for the given IDs, with {@code null} for missing ones.
	 */
	public List<@Nullable TriggerDescription> getTriggers(List<? extends TriggerId<? extends AnalysisStepBase>> triggerIds)
			throws StorageException {
		// The result lines up with the input order by position, with null where no description
		// exists.
		return triggerDelegate.get(triggerIds);
	}

	/**
	 * Stores the given trigger description, overwriting an existing trigger with the same ID.
	 */
	public void setTrigger(TriggerDescription description) throws StorageException {
		triggerDelegate.put(description.getTriggerId(), description);
	}

	/**
	 * Removes the trigger description with the given ID.
	 */
	public void removeTrigger(TriggerId<? extends AnalysisStepBase> triggerId) throws StorageException {
		triggerDelegate.remove(triggerId);
	}
}
