package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Compiles trigger given by {@link TriggerDescription}s into {@link AnalysisTrigger trigger hooks} which
 * encapsulate all necessary meta information of triggers.
 */
public class TriggerCompiler {

	/**
	 * Block identifiers must start with a specific prefix so that the engine can distinguish block identifiers from
	 * blocking times.
	 */
	public static final String BLOCK_IDENTIFIER_PREFIX = "#!";

	/** The schema for global storage indexes. */
	private final IndexSchema globalSchema;

	/** The schema for storage indexes. */
	private final IndexSchema projectSchema;

	/**
	 * Create a new compiler
	 * 
	 * @param projectSchema the project schema
	 */
	public TriggerCompiler(IndexSchema projectSchema, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.globalSchema = globalSchema;
	}

	/**
	 * Compile triggers given by their {@link TriggerDescription}s.
	 * 
	 * @param triggerDescriptions the descriptions of the triggers from the validation settings together with their
	 *                            names
	 * @return a list of compiled triggers.
	 */
	public List<AnalysisTrigger> compile(PairList<String, TriggerDescription> triggerDescriptions)
			throws TriggerCompilationException {
		// Triggers are compiled in the given order, and the first failing description aborts the
		// whole list.
		List<AnalysisTrigger> compiledTriggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			compiledTriggers.add(compile(triggerDescriptions.getFirst(i), triggerDescriptions.getSecond(i)));
		}

		// The execution order can only be computed once all triggers are known, because it depends
		// on how their stores relate to each other.
		new TriggerTopSorter(compiledTriggers, projectSchema).calculateExecutionOrder();

		return compiledTriggers;
	}

	/**
	 * Compile a trigger given by its {@link TriggerDescription}.
	 */
	public AnalysisTrigger compile(String triggerName, TriggerDescription triggerDescription)
			throws TriggerCompilationException {
		// Only subclasses of AnalysisStepBase are accepted; the check comes before asSubclass so
		// that a mismatch gives a descriptive message rather than a ClassCastException.
		Class<?> stepClass = triggerDescription.getTriggerClass();

		if (!AnalysisStepBase.class.isAssignableFrom(stepClass)) {
			throw new TriggerCompilationException(
					"Expected step class " + stepClass + " to extend " + AnalysisStepBase.class);
		}
		Class<? extends AnalysisStepBase> analysisStepClass = stepClass.asSubclass(AnalysisStepBase.class);

		AnalysisStepInitializer blockInitializer = new AnalysisStepInitializer(analysisStepClass);
		AnalysisTrigger trigger = new AnalysisTrigger(triggerName, triggerDescription, blockInitializer,
				analysisStepClass);
		// Stores must be filled in before the consistency check, which reads the registered stores
		// and deltas.
		fillStoresAndDeltas(trigger, triggerDescription);

		checkParameterConsistency(trigger);

		return trigger;
	}

	/**
	 * Scan the required stores and store deltas of a step and write the obtained information into the trigger hook.
	 */
	private void fillStoresAndDeltas(AnalysisTrigger compiledTrigger, TriggerDescription triggerDescription)
			throws TriggerCompilationException {
		AnalysisStepInitializer analysisStepInitializer = compiledTrigger.getAnalysisStepInitializer();
		// Project index accesses resolve their names through the trigger's rename mapping, while
		// global accesses further down use the declared name as it is.
		for (List<AnalysisStepIndexAccess> indexAccesses : analysisStepInitializer.getIndexAccesses().values()) {
			for (AnalysisStepIndexAccess indexAccess : indexAccesses) {
				fillFromIndexAccess(compiledTrigger, indexAccess);
			}
		}
		for (List<AnalysisStepGlobalIndexAccess> globalIndexAccesses : analysisStepInitializer.getGlobalIndexAccesses()
				.values()) {
			for (AnalysisStepGlobalIndexAccess globalIndexAccess : globalIndexAccesses) {
				fillFromGlobalIndexAccess(compiledTrigger, globalIndexAccess);
			}
		}

		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : analysisStepInitializer
				.getBranchingLayerAccesses()) {
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.BRANCHING_LAYER_ATTRIBUTE_NAME,
					branchingLayerAccess.getIndexName(), false);
		}

		for (AnalysisStepDeltaSource source : analysisStepInitializer.getDeltaSources()) {
			// Deltas are checked against the declared index class and not against the schema, so
			// they do not pass through the existence check.
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.DELTA_ATTRIBUTE_NAME, source.getIndexName(),
					isVirtualIndex(source.getIndexClass()));
		}
		for (AnalysisStepParameter parameter : analysisStepInitializer.getAnalysisStepParameters()) {
			Optional<TriggerDescription.Parameter<String>> value = triggerDescription.getTriggerParameters()
					.getParameter(parameter.getName());
			// A missing optional parameter is skipped without being parsed; a missing required one
			// stops compilation.
			if (value.isEmpty()) {
				if (parameter.isOptional()) {
					continue;
				} else {
					throw new TriggerCompilationException(
							"Expected parameter for " + parameter + " in " + compiledTrigger.getName());
				}
			}
			parameter.parseValue(value.get());
		}
	}

	/** Registers the storage access of a single project index access with the trigger. */
	private void fillFromIndexAccess(AnalysisTrigger compiledTrigger, AnalysisStepIndexAccess indexAccess)
			throws TriggerCompilationException {
		// The renamed name is used for the schema lookup and for registration, so renames must
		// point to stores that exist in the project schema.
		String storeName = compiledTrigger.renameStoreName(indexAccess.getIndexName());
		Class<? extends IStorageIndex> actualIndexType = checkStoreExistenceAndType(storeName,
				indexAccess.getIndexClass(), compiledTrigger.getName(), projectSchema);
		// Virtuality comes from the type in the schema, which may be a subclass of the requested
		// type.
		boolean virtual = isVirtualIndex(actualIndexType);
		EStorageAccessAttribute attribute = switch (indexAccess.getAccessMode()) {
		case READ_ONLY -> EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME;
		// A read-write access that skips delta creation is registered as read-only, so it produces
		// no write dependency.
		case READ_WRITE -> indexAccess.isSkipDeltaCreation() ? EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME
				: EStorageAccessAttribute.READ_WRITE_INDEX_ATTRIBUTE_NAME;
		case PREVIOUS_REVISION_READ_ONLY -> {
			// Reading earlier revisions only works if the store keeps history, so non-historized
			// stores are rejected here.
			ensureHistorized(compiledTrigger, storeName);
			yield EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME;
		}
		case ALL_PARENT_REVISIONS_READ_ONLY -> {
			ensureHistorized(compiledTrigger, storeName);
			yield EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME;
		}
		};
		compiledTrigger.addStorageAccess(attribute, storeName, virtual);
	}

	private void ensureHistorized(AnalysisTrigger compiledTrigger, String storeName)
			throws TriggerCompilationException {
		// Called only after the existence check, so getEntry returns an entry here.
		if (!projectSchema.getEntry(storeName).isHistorized()) {
			throw new TriggerCompilationException("Store " + storeName + " is accessed by trigger "
					+ compiledTrigger.getName() + " in the previous revision but is not historized!");
		}
	}

	/** Registers the storage access of a single global index access with the trigger. */
	private void fillFromGlobalIndexAccess(AnalysisTrigger compiledTrigger,
			AnalysisStepGlobalIndexAccess globalIndexAccess) throws TriggerCompilationException {
		String storeName = globalIndexAccess.getIndexName();
		// The returned type is ignored because global stores are never treated as virtual.
		checkStoreExistenceAndType(storeName, globalIndexAccess.getIndexClass(), compiledTrigger.getName(),
				globalSchema);
		// Global stores are never treated as virtual.
		boolean virtual = false;
		switch (globalIndexAccess.getAccessMode()) {
		case READ_ONLY:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME, storeName,
					virtual);
			break;
		case READ_WRITE:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME, storeName,
					virtual);
			break;
		// Global stores have no revision history, so access to earlier revisions is rejected.
		case ALL_PARENT_REVISIONS_READ_ONLY:
		case PREVIOUS_REVISION_READ_ONLY:
			throw new TriggerCompilationException(
					"Unsupported mode " + globalIndexAccess.getAccessMode() + " for global index access of " + storeName);
		default:
			throw new AssertionError("Unknown mode: " + globalIndexAccess.getAccessMode());
		}
	}

	/** Checks for inconsistent or contradictory scheduling hints */
	private static void checkParameterConsistency(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		if (compiledTrigger.isPeriodic()) {
			// A periodic trigger is not driven by changes, so it cannot consume deltas.
			assertCondition(compiledTrigger, compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}
		if (compiledTrigger.isRunToExhaustion()) {
			assertCondition(compiledTrigger, compiledTrigger.isPeriodic(),
					ESchedulingParameter.RUN_TO_EXHAUSTION.getParameterName()
							+ " may only be set for periodic triggers!");
		}
		// When two or more delta stores are consumed, the deltas must be merged; a single delta
		// needs no hint.
		if (compiledTrigger.getExpectedDeltaStoreNames().size() > 1) {
			assertCondition(compiledTrigger, compiledTrigger.isMergeInputDeltas(),
					EAnalysisStepParameter.MERGE_INPUT_DELTAS
							+ " scheduling hint must be used for all triggers consuming multiple store deltas!");
		}
		checkOverlappingStoreAccess(compiledTrigger);
	}

	/** Asserts that the same index is always accessed in the same way */
	private static void checkOverlappingStoreAccess(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		// Each category is counted by its own size and then merged into one set; for example
		// read-only {a} and write {a} give an expected size of 2 but a set of size 1, which fails
		// the check.
		int expectedSize = 0;
		expectedSize += compiledTrigger.getReadOnlyStores().size();
		Set<String> allStores = new HashSet<>(compiledTrigger.getReadOnlyStores());
		expectedSize += compiledTrigger.getReadBranchingLayerStores().size();
		allStores.addAll(compiledTrigger.getReadBranchingLayerStores());
		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());
		// the process above counts duplicates once per category, thus if there is an overlap the allStores
		// set will be smaller than the expectedSize
		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");
	}

	/**
	 * If the condition does not hold, throw a {@link TriggerCompilationException}.
	 */
	private static void assertCondition(AnalysisTrigger compiledTrigger, boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			throw new TriggerCompilationException(
					"Trigger " + compiledTrigger.getName() + " violates consistency condition: " + message);
		}
	}

	/**
	 * Check if a store with the given name exists and is of the given type.
	 * 
	 * @return the type of the index with the given name as registered in the schema
	 */
	private static Class<? extends IStorageIndex> checkStoreExistenceAndType(String storeName,
			Class<? extends IStorageIndex> indexType, String triggerName, IndexSchema schema)
			throws TriggerCompilationException {
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		// An unknown store stops compilation instead of leaving a dangling access.
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store " + storeName + " required by trigger " + triggerName + " not found in project");
		}

		Class<?> schemaIndexClass;
		try {
			// The schema names its index class as a string, and it is loaded through the default
			// class loader rather than the context loader used for privileged triggers.
			schemaIndexClass = Class.forName(schemaEntry.getIndexClass());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException("Trigger " + triggerName + " required index " + storeName
					+ ". But the schema index class " + schemaEntry.getIndexClass() + " could not be loaded", e);
		}

		// The schema class may be the requested type or a subtype of it; the narrower schema type
		// is returned.
		if (!indexType.isAssignableFrom(schemaIndexClass)) {
			throw new TriggerCompilationException("Trigger " + triggerName + " required index " + storeName
					+ " to be of type " + indexType + ", but project provides type " + schemaIndexClass);
		}
		return schemaIndexClass.asSubclass(IStorageIndex.class);
	}

	/** Checks whether the index is a virtual index */
	private static boolean isVirtualIndex(Class<? extends IStorageIndex> indexClass) {
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		// An index is virtual only if its Index annotation lists the VIRTUAL option.
		return Arrays.asList(indexAnnotation.options()).contains(EStorageOption.VIRTUAL);
	}
}
