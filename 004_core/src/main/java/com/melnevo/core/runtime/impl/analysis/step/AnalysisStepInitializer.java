/*
 * Uses reflection to scan an analysis step class for annotated fields and collect a descriptor for
 * each index access, global index access, branching layer access, delta source and step parameter.
 * Fields annotated with StepParameterObject are scanned recursively, carrying the chain of
 * enclosing fields and an accumulated name prefix. Methods annotated with
 * PostStepParameterInjection are collected along the way. All collecting and validation happens in
 * the constructor, so a constructed instance has passed the conflict checks. The getters then
 * expose the collected collections directly.
 */
package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Initializes all information required to use the index accesses of a {@link AnalysisStepBase}.
 */
public class AnalysisStepInitializer {

	/** The analysis step class whose fields are inspected. */
	private final Class<? extends AnalysisStepBase> analysisStepClass;
	/**
	 * Grouped by access mode. A field that carries several IndexAccess variants gets one entry for
	 * each variant.
	 */
	private final Map<EIndexAccessMode, List<AnalysisStepIndexAccess>> indexAccesses = new EnumMap<>(
			EIndexAccessMode.class);
	/**
	 * Kept apart from the local index accesses and validated on its own, so a global read and a
	 * local write of the same index name are not treated as a conflict.
	 */
	private final Map<EIndexAccessMode, List<AnalysisStepGlobalIndexAccess>> globalIndexAccesses = new EnumMap<>(
			EIndexAccessMode.class);
	private final List<AnalysisStepBranchingLayerAccess> branchingLayerAccesses = new ArrayList<>();
	private final List<AnalysisStepDeltaSource> deltaSources = new ArrayList<>();
	/**
	 * Names here include the accumulated prefix, and validateBlockParameters requires them to be
	 * unique.
	 */
	private final List<AnalysisStepParameter> analysisStepParameters = new ArrayList<>();
	private final List<AnalysisStepPostInjectionMethod> postInjectionMethods = new ArrayList<>();

	/**
	 * Collects the annotated fields of the given analysis step class and validates them. Fails if index accesses,
	 * delta sources or parameters conflict.
	 */
	public AnalysisStepInitializer(Class<? extends AnalysisStepBase> analysisStepClass)
			throws TriggerCompilationException {
		// Must be set before validation, because the validation error messages include the class.
		this.analysisStepClass = analysisStepClass;
		// The top-level call starts with no enclosing fields and no prefix; the recursion extends
		// both for nested parameter objects.
		initializeFromFields(analysisStepClass, Collections.emptyList(), "");
		// Validation runs only after the recursive scan has finished, so conflicts between
		// top-level and nested fields are caught as well.
		validateIndexAccesses(globalIndexAccesses);
		validateIndexAccesses(indexAccesses);
		validateDeltaSources();
		validateBlockParameters();
	}

	private void initializeFromFields(Class<?> fieldHolder, List<Field> fieldStack, String namePrefix)
			throws TriggerCompilationException {
		// Each field is checked against every annotation independently, so one field can appear in
		// several of the collections.
		for (Field field : ReflectionUtils.getAllFields(fieldHolder)) {
			IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
			if (indexAccess != null) {
				indexAccesses.computeIfAbsent(indexAccess.value(), ignored -> new ArrayList<>())
						.add(new AnalysisStepIndexAccess(field, fieldStack, indexAccess));
			}
			IndexAccess.Named namedIndexAccess = field.getAnnotation(IndexAccess.Named.class);
			if (namedIndexAccess != null) {
				indexAccesses.computeIfAbsent(namedIndexAccess.mode(), ignored -> new ArrayList<>())
						.add(new AnalysisStepIndexAccess(field, fieldStack, namedIndexAccess));
			}
			IndexAccess.Dynamic dynamicIndexAccess = field.getAnnotation(IndexAccess.Dynamic.class);
			if (dynamicIndexAccess != null) {
				indexAccesses.computeIfAbsent(dynamicIndexAccess.value(), ignored -> new ArrayList<>())
						.add(new AnalysisStepIndexAccess(field, fieldStack, dynamicIndexAccess));
			}
			GlobalIndexAccess globalIndexAccess = field.getAnnotation(GlobalIndexAccess.class);
			if (globalIndexAccess != null) {
				globalIndexAccesses.computeIfAbsent(globalIndexAccess.value(), ignored -> new ArrayList<>())
						.add(new AnalysisStepGlobalIndexAccess(field, fieldStack, globalIndexAccess));
			}
			BranchingLayerAccess branchingLayerAccess = field.getAnnotation(BranchingLayerAccess.class);
			if (branchingLayerAccess != null) {
				branchingLayerAccesses.add(new AnalysisStepBranchingLayerAccess(field, fieldStack, branchingLayerAccess));
			}
			DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
			if (deltaSource != null) {
				deltaSources.add(new AnalysisStepDeltaSource(field, fieldStack, deltaSource));
			}
			DeltaSource.Named namedDeltaSource = field.getAnnotation(DeltaSource.Named.class);
			if (namedDeltaSource != null) {
				deltaSources.add(new AnalysisStepDeltaSource(field, fieldStack, namedDeltaSource));
			}
			StepParameter blockParameter = field.getAnnotation(StepParameter.class);
			if (blockParameter != null) {
				analysisStepParameters.add(new AnalysisStepParameter(field, fieldStack, namePrefix, blockParameter));
			}
			StepParameterObject parameterObject = field.getAnnotation(StepParameterObject.class);
			if (parameterObject != null) {
				// A copy keeps sibling fields at this level unaffected. With stack [a] and field
				// b, the nested fields get [a, b], while the other fields beside b keep [a].
				List<Field> newFieldStack = new ArrayList<>(fieldStack);
				newFieldStack.add(field);
				// An empty nested type would contribute no parameters, so it is rejected
				// immediately rather than silently ignored.
				CCSMAssert.isNotEmpty(ReflectionUtils.getAllFields(field.getType()),
						"Types annotated with @StepParameterObject must have at least one field.");
				// Prefixes concatenate. Outer prefix "x." plus inner prefix "y." gives "x.y.", so
				// a nested parameter with value "p" is named "x.y.p".
				initializeFromFields(field.getType(), newFieldStack, namePrefix + parameterObject.namePrefix());
			}
		}
		// Methods of parameter objects are collected with the field stack leading to their object.
		for (Method method : MethodUtils.getMethodsListWithAnnotation(fieldHolder, PostStepParameterInjection.class,
				true, true)) {
			// The two true flags make MethodUtils include inherited methods and non-public
			// methods. Each method is stored with the field stack needed to reach its object from
			// the step instance.
			postInjectionMethods.add(new AnalysisStepPostInjectionMethod(method, fieldStack));
		}

	}

	/**
	 * Checks that no index is accessed both read-only and read-write.
	 */
	private void validateIndexAccesses(
			Map<EIndexAccessMode, ? extends List<? extends AnalysisStepIndexAccessBase>> indexAccesses)
			throws TriggerCompilationException {
		// Builds a table from index name to access mode to access. Only whether both modes are
		// present for a name matters afterwards, not how many fields share a mode.
		TwoDimHashMap<String, EIndexAccessMode, AnalysisStepIndexAccessBase> seenAccesses = indexAccesses.values()
				.stream().flatMap(Collection::stream).collect(TwoDimHashMap::new,
						(map, access) -> map.putValue(access.getIndexName(),
								access.getAccessMode(),
								access),
						TwoDimHashMap::putAll);

		// For example, an index "orders" read by one field as READ_ONLY and by another as
		// READ_WRITE throws. Two READ_ONLY fields on "orders" pass.
		for (String indexName : seenAccesses.getFirstKeys()) {
			AnalysisStepIndexAccessBase readAccess = seenAccesses.getValue(indexName, EIndexAccessMode.READ_ONLY);
			AnalysisStepIndexAccessBase writeAccess = seenAccesses.getValue(indexName, EIndexAccessMode.READ_WRITE);
			if (readAccess != null && writeAccess != null) {
				throw new TriggerCompilationException(
						"Had read and write index access at the same time for index " + readAccess.getIndexName()
								+ " in class " + analysisStepClass + ": "
								+ readAccess + " and " + writeAccess
				);
			}
		}
	}

	/**
	 * Allows at most one delta source per index name. Plain and Named DeltaSource annotations go
	 * into the same list, so they conflict with each other too.
	 */
	private void validateDeltaSources() throws TriggerCompilationException {
		Map<String, AnalysisStepDeltaSource> seenSources = new HashMap<>();
		for (AnalysisStepDeltaSource source : deltaSources) {
			if (seenSources.containsKey(source.getIndexName())) {
				throw new TriggerCompilationException(
						"Had duplicate delta source for index " + source.getIndexName() + " in class "
								+ analysisStepClass + ": "
								+ seenSources.get(source.getIndexName()) + " and " + source
				);
			}
			seenSources.put(source.getIndexName(), source);
		}
	}

	/**
	 * Names are compared with their prefix, so the same annotation value under two different
	 * parameter object prefixes is allowed.
	 */
	private void validateBlockParameters() throws TriggerCompilationException {
		Map<String, AnalysisStepParameter> seenParameters = new HashMap<>();
		for (AnalysisStepParameter parameter : analysisStepParameters) {
			if (seenParameters.containsKey(parameter.getName())) {
				throw new TriggerCompilationException(
						"Had duplicate block parameter with name " + parameter.getName() + " in class "
								+ analysisStepClass + ": "
								+ seenParameters.get(parameter.getName()) + " and " + parameter
				);
			}
			seenParameters.put(parameter.getName(), parameter);
		}
	}

	/**
	 * Returns the internal map itself, so changes made by a caller affect this instance.
	 */
	public Map<EIndexAccessMode, List<AnalysisStepIndexAccess>> getIndexAccesses() {
		return indexAccesses;
	}

	public Map<EIndexAccessMode, List<AnalysisStepGlobalIndexAccess>> getGlobalIndexAccesses() {
		return globalIndexAccesses;
	}

	public List<AnalysisStepBranchingLayerAccess> getBranchingLayerAccesses() {
		return branchingLayerAccesses;
	}

	public List<AnalysisStepDeltaSource> getDeltaSources() {
		return deltaSources;
	}

	public List<AnalysisStepParameter> getAnalysisStepParameters() {
		return analysisStepParameters;
	}

	/** The methods to invoke after all parameters were injected, nested parameter objects first. */
	public List<AnalysisStepPostInjectionMethod> getPostInjectionMethods() {
		return postInjectionMethods;
	}

	public String getFullAnalysisStepClassName() {
		return analysisStepClass.getName();
	}

	/**
	 * Empty when the step class has no AnalysisStep annotation.
	 */
	public Optional<AnalysisStep> getSchedulingHints() {
		return Optional.ofNullable(analysisStepClass.getAnnotation(AnalysisStep.class));
	}

	/**
	 * Also true for classes that implement the interface indirectly through a superclass or
	 * another interface.
	 */
	public boolean isPreAnnouncingAnalysisStep() {
		return IPreAnnouncingAnalysisStep.class.isAssignableFrom(analysisStepClass);
	}
}
