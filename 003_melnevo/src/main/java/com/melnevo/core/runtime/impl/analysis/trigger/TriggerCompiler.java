/*
 * Turns trigger descriptions into compiled analysis triggers and checks them against a project
 * schema and a global schema. For each description, an initializer is built from the step class.
 * Its project index, global index, branching layer and delta source accesses are recorded as
 * storage accesses on the trigger, step parameters are parsed from the description, and scheduling
 * rules are verified; parameters that are supplied but unused are only logged. The collection form
 * then passes all compiled triggers to the top sorter, which writes ordering-derived data into
 * them. Any failed check ends compilation with a TriggerCompilationException.
 */
package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepMemberAccessorBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepProjectIndexAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** compiles trigger descriptions into triggers */
public class TriggerCompiler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used to resolve project index accesses and to check the BRANCHED option for
	 * previous-revision reads.
	 */
	private final IndexSchema projectSchema;

	/**
	 * Used only to resolve global index accesses.
	 */
	private final IndexSchema globalSchema;

	public TriggerCompiler(IndexSchema projectSchema, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.globalSchema = globalSchema;
	}

	/**
	 * Compiles the given {@link TriggerDescription} into {@link AnalysisTrigger}s
	 */
	public List<AnalysisTrigger> compile(Collection<TriggerDescription> triggerDescriptions) throws TriggerCompilationException {
		// The list keeps input order, and the first description that fails aborts the whole batch.
		List<AnalysisTrigger> compiledTriggers = new ArrayList<>(triggerDescriptions.size());
		for (TriggerDescription triggerDescription : triggerDescriptions) {
			compiledTriggers.add(compile(triggerDescription));
		}

		// The sorter copies the list and stores overall costs and transitive write stores in the
		// trigger objects, so the returned list stays in input order; a dependency cycle throws
		// here.
		TriggerTopSorter triggerTopSorter = new TriggerTopSorter(compiledTriggers);
		triggerTopSorter.calculateExecutionOrder();

		return compiledTriggers;
	}

	/**
	 * Compiles a {@link TriggerDescription} into an {@link AnalysisTrigger}
	 */
	public AnalysisTrigger compile(TriggerDescription triggerDescription) throws TriggerCompilationException {
		TriggerId<? extends AnalysisStepBase> triggerId = triggerDescription.getTriggerId();
		Class<? extends AnalysisStepBase> analysisStepClass = triggerId.getStepClass();
		AnalysisStepInitializer analysisStepInitializer = new AnalysisStepInitializer(analysisStepClass);
		AnalysisTrigger compiledTrigger = new AnalysisTrigger(triggerDescription, analysisStepInitializer);
		// Stores must be filled before the consistency check, because that check reads the
		// recorded store accesses and the expected delta store names.
		fillStoresAndDeltas(compiledTrigger, triggerDescription);
		checkParameterConsistency(compiledTrigger);
		checkForUnusedTriggerParameters(triggerDescription, compiledTrigger);
		return compiledTrigger;
	}

	private static void checkForUnusedTriggerParameters(TriggerDescription triggerDescription,
														AnalysisTrigger compiledTrigger) {
		// Keys supplied in the description minus the parameter names the step declares; for
		// example, supplied {a, b} and declared {a} gives {b}.
		Set<String> parametersNotRequestedInStep = CollectionUtils.differenceSet(
				triggerDescription.getTriggerParameters().getParameterKeys(), CollectionUtils
						.map(compiledTrigger.getAnalysisStepInitializer().getAnalysisStepParameters(),
								AnalysisStepParameter::getName));
		// Extra parameters are only logged at info level and never fail compilation.
		if (!parametersNotRequestedInStep.isEmpty()) {
			LOGGER.info("Parameters supplied but not used by {}: {}", compiledTrigger.getId(),
					parametersNotRequestedInStep);
		}
	}

	private void fillStoresAndDeltas(AnalysisTrigger compiledTrigger, TriggerDescription triggerDescription)
			throws TriggerCompilationException {
		AnalysisStepInitializer analysisStepInitializer = compiledTrigger.getAnalysisStepInitializer();

		// project indexes
		for (List<AnalysisStepProjectIndexAccess<?>> indexAccesses : analysisStepInitializer
				.getIndexAccesses().values()) {

			for (AnalysisStepProjectIndexAccess<?> indexAccess : indexAccesses) {
				fillFromIndexAccess(compiledTrigger, indexAccess);
			}
		}

		// global stores
		for (List<AnalysisStepGlobalIndexAccess> globalIndexAccesses : analysisStepInitializer
				.getGlobalIndexAccesses().values()) {

			for (AnalysisStepGlobalIndexAccess globalIndexAccess : globalIndexAccesses) {
				fillFromGlobalIndexAccess(compiledTrigger, globalIndexAccess);
			}
		}

		// branching layers
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : analysisStepInitializer
				.getBranchingLayerAccesses()) {
			// Branching layer accesses are recorded as non-virtual and are not looked up in either
			// schema.
			compiledTrigger.addStorageAccess(
					EStorageAccessAttribute.BRANCHING_LAYER_ACCESS,
					compiledTrigger.resolveIndexName(branchingLayerAccess.getIndexName()), false);
		}

		// delta source
		for (AnalysisStepDeltaSource<?> source : analysisStepInitializer.getDeltaSources()) {
			// Delta sources are not checked against a schema; the virtual flag comes from the
			// index class declared by the step itself.
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.DELTA_SOURCE,
					compiledTrigger.resolveIndexName(source.getIndexName()),
					isVirtualIndex(source.getIndexClass()));
		}

		// parameters
		Set<AnalysisStepParameter> missingParameters = new HashSet<>();
		// Absent optional parameters are left untouched, and present values are parsed into the
		// step's parameter object. Missing required ones are collected so that all of them are
		// reported in one exception.
		for (AnalysisStepParameter parameter : analysisStepInitializer.getAnalysisStepParameters()) {
			Optional<TriggerDescription.Parameter<String>> value = triggerDescription.getTriggerParameters().getParameter(
					parameter.getName());
			if (value.isEmpty()) {
				if (!parameter.isOptional()) {
					missingParameters.add(parameter);
				}
			} else {
				parameter.parseValue(value.get());
			}
		}

		if (!missingParameters.isEmpty()) {
			// For example, two missing parameters p and q produce "Expected parameter(s) for { p,
			// q } in <trigger id>", with the names in set iteration order.
			throw new TriggerCompilationException("Expected parameter(s) for { %s } in %s".formatted(
					missingParameters.stream().map(AnalysisStepMemberAccessorBase::toString).collect(
							Collectors.joining(", ")),
					compiledTrigger.getId()));
		}
	}

	private void fillFromIndexAccess(AnalysisTrigger compiledTrigger, AnalysisStepProjectIndexAccess<?> indexAccess)
			throws TriggerCompilationException {
		// The name is resolved through the trigger first, so the schema lookup and the recorded
		// access both use the resolved name.
		String storeName = compiledTrigger.resolveIndexName(indexAccess.getIndexName());
		Class<? extends IStorageIndex> actualIndexType = checkStoreExistenceAndType(storeName,
				indexAccess.getIndexClass(),
				compiledTrigger.getId(), projectSchema);
		// The virtual flag is taken from the class the schema provides rather than the class the
		// step asked for, since the schema class may be a subclass with its own annotation.
		boolean virtual = isVirtualIndex(
				actualIndexType);
		EStorageAccessAttribute storageAccessAttribute = switch (indexAccess.getAccessMode()) {
			case READ_ONLY -> EStorageAccessAttribute.READ_ONLY_INDEX;
			// Read-write access is recorded under a separate attribute when the step asks for no
			// delta to be created.
			case READ_WRITE -> indexAccess.shouldCreateDelta()
					? EStorageAccessAttribute.READ_WRITE_INDEX
					: EStorageAccessAttribute.READ_WRITE_INDEX_NO_DELTA;
			case PREVIOUS_REVISION_READ_ONLY -> {
				// Reading earlier revisions requires the store to be BRANCHED; ensureBranched
				// throws otherwise.
				ensureBranched(compiledTrigger, storeName);
				yield EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX;
			}
			case ALL_PARENT_REVISIONS_READ_ONLY -> {
				ensureBranched(compiledTrigger, storeName);
				yield EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES;
			}
		};
		compiledTrigger.addStorageAccess(storageAccessAttribute, storeName, virtual);
	}

	private void ensureBranched(AnalysisTrigger compiledTrigger, String storeName) throws TriggerCompilationException {
		// getEntry cannot return null here, because checkStoreExistenceAndType has already
		// rejected unknown store names.
		if (!projectSchema.getEntry(storeName).usesOption(EStorageOption.BRANCHED)) {
			throw new TriggerCompilationException("Store %s is accessed by trigger %s in the previous revision but is not branched!".formatted(storeName, compiledTrigger.getId()));
		}
	}

	private void fillFromGlobalIndexAccess(AnalysisTrigger compiledTrigger,
										   AnalysisStepGlobalIndexAccess globalIndexAccess)
			throws TriggerCompilationException {
		String storeName = compiledTrigger.resolveIndexName(globalIndexAccess.getIndexName());
		checkStoreExistenceAndType(storeName, globalIndexAccess.getIndexClass(),
				compiledTrigger.getId(), globalSchema);
		// Global stores are always recorded as non-virtual, whatever their index class says.
		boolean virtual = false;
		switch (globalIndexAccess.getAccessMode()) {
			case READ_ONLY -> compiledTrigger
					.addStorageAccess(EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE, storeName, virtual);
			case READ_WRITE -> compiledTrigger
					.addStorageAccess(EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE, storeName, virtual);
			// Only current-revision modes are allowed for global stores; the revision-based modes
			// are rejected at compile time.
			case PREVIOUS_REVISION_READ_ONLY, ALL_PARENT_REVISIONS_READ_ONLY -> throw new TriggerCompilationException(
					"Unsupported mode " + globalIndexAccess.getAccessMode() + " for global index access of " +
							storeName);
			// Reached only by an access mode constant not listed above.
			default -> throw new AssertionError("Unknown mode: " + globalIndexAccess.getAccessMode());
		}
	}

	/** checks some consistency conditions on scheduling. See exception message for details */
	private static void checkParameterConsistency(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		// Periodic triggers must expect no delta stores.
		if (compiledTrigger.isPeriodic()) {
			assertCondition(compiledTrigger, compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}
		if (compiledTrigger.isRunToExhaustion()) {
			assertCondition(compiledTrigger, compiledTrigger.isPeriodic(),
					"runToExhaustion may only be set for periodic triggers!");
		}
		// For example, a trigger expecting deltas from two stores compiles only when the
		// merge-input-deltas hint is set.
		if (compiledTrigger.getExpectedDeltaStoreNames().size() > 1) {
			assertCondition(compiledTrigger, compiledTrigger.isMergeInputDeltas(), EAnalysisStepParameter.MERGE_INPUT_DELTAS
					+ " scheduling hint must be used for all triggers consuming multiple store deltas!");
		}

		checkOverlappingStoreAccess(compiledTrigger);
	}

	private static void checkOverlappingStoreAccess(AnalysisTrigger compiledTrigger)
			throws TriggerCompilationException {
		// The list sizes are summed while the same stores are collected into one set; the two
		// counts differ when a name appears in more than one category. For example, store X both
		// read-only and written gives an expected size of 2 but a set size of 1, so compilation
		// fails.
		int expectedSize = 0;
		expectedSize += compiledTrigger.getReadOnlyStores().size();
		Set<String> allStores = new HashSet<>(compiledTrigger.getReadOnlyStores());
		expectedSize += compiledTrigger.getReadBranchingLayerStores().size();
		allStores.addAll(compiledTrigger.getReadBranchingLayerStores());
		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());

		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");
	}

	private static void assertCondition(AnalysisTrigger compiledTrigger, boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			throw new TriggerCompilationException("Trigger %s violates consistency condition: %s".formatted(
					compiledTrigger.getId(),
					message));
		}
	}

	private static Class<? extends IStorageIndex> checkStoreExistenceAndType(String storeName,
																			 Class<? extends IStorageIndex> indexType,
																			 TriggerId<? extends AnalysisStepBase> triggerId,
																			 IndexSchema schema)
			throws TriggerCompilationException {

		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store %s required by trigger %s not found in project".formatted(storeName, triggerId));
		}
		Class<?> schemaIndexClass;
		try {
			// The schema stores the index class by name, so it is loaded reflectively, and a load
			// failure becomes a compilation error.
			schemaIndexClass = Class.forName(schemaEntry.getIndexClass());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException(
					"Trigger %s required index %s. But the schema index class %s could not be loaded".formatted(triggerId,
							storeName, schemaEntry.getIndexClass()), e);
		}

		// The step's requested type must be the schema class or one of its supertypes.
		if (!indexType.isAssignableFrom(schemaIndexClass)) {
			throw new TriggerCompilationException(
					"Trigger %s required index %s to be of type %s, but project provides type %s".formatted(triggerId,
							storeName, indexType, schemaIndexClass));
		}

		// This cast cannot fail, because the requested type is an IStorageIndex subtype that was
		// just shown to be assignable from the schema class.
		return schemaIndexClass.asSubclass(IStorageIndex.class);
	}

	private static boolean isVirtualIndex(Class<? extends IStorageIndex> indexClass) {
		// An index is virtual when VIRTUAL is among the options of its @Index annotation.
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		return Arrays.asList(indexAnnotation.options()).contains(EStorageOption.VIRTUAL);
	}
}
