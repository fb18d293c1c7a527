package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for field accessors in analysis steps. This class provides functionality to support fields accessible in
 * subobjects with annotations.
 */
public abstract class AnalysisStepFieldAccessorBase {

	/**
	 * The declaring field for this parameter. This is the inner-most field in case of a field stack.
	 */
	private final Field field;

	/**
	 * If the declaring field is a field of a sub-object of the analysis step class we keep the stack of those outer
	 * fields. This is the outer-most first, i.e., this stack has to be traversed in the given order to reach this
	 * parameters field in the analysis step instance.
	 */
	private final List<Field> fieldStack;

	/**
	 * Create a field accessor base.
	 */
	protected AnalysisStepFieldAccessorBase(Field field, List<Field> fieldStack) throws TriggerCompilationException {
		this.field = field;
		this.fieldStack = fieldStack;
		// Accessibility is set on the whole path so private fields of nested sub-objects can be
		// written later.
		field.setAccessible(true);
		for (Field f : fieldStack) {
			f.setAccessible(true);
		}

		// Only static fields with IndexAccess are rejected; other static annotated fields pass
		// this check.
		if (Modifier.isStatic(field.getModifiers())
				&& Arrays.stream(field.getDeclaredAnnotations()).anyMatch(
						a -> a.annotationType().equals(IndexAccess.class))) {
			throw new TriggerCompilationException("AnalysisStep field accessors may not be static! Field: '"
					+ field.getDeclaringClass().getName()
					+ "#" + field.getName());
		}
	}

	/** Returns the field corresponding to this accessor. */
	protected Field getField() {
		return field;
	}

	/**
	 * Sets the given value into the field of the class.
	 */
	protected void set(Object instance, Object value) {
		try {
			// The path is walked outer-most first; every intermediate object must already exist,
			// as nothing is created here.
			for (Field f : fieldStack) {
				Object newInstance = f.get(instance);
				CCSMAssert.isNotNull(newInstance, () -> "Analysis Step Field '" + f.getName()
						+ "' of class '" + f.getDeclaringClass()
						+ "' was null. Did you forget to initialize it?");
				instance = newInstance;
			}
			// An existing collection is filled in place rather than replaced, so repeated calls
			// accumulate values and the field keeps its own collection type.
			if (Collection.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof Collection<?>)) {
					throw new AssertionError(
							"Expecting collection as value for collection field " + toString() + " but received "
									+ value.getClass());
				}

				// A null collection field falls through to plain assignment of the given value.
				Collection<Object> currentValue = (Collection<Object>) field.get(instance);
				if (currentValue != null) {
					currentValue.addAll((Collection<Object>) value);
					return;
				}
			}
			// Pair lists merge like collections: appended when present, assigned when null.
			if (PairList.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof PairList<?, ?>)) {
					throw new AssertionError(
							"Expecting pair list as value for pair list field " + toString() + " but received "
									+ value.getClass());
				}

				PairList<Object, Object> currentValue = (PairList<Object, Object>) field.get(instance);
				if (currentValue != null) {
					currentValue.addAll((PairList<Object, Object>) value);
					return;
				}
			}

			field.set(instance, value);

		} catch (IllegalAccessException e) {
			throw new AssertionError("Illegal access: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the store name from the index class. Causes a compilation exception if the index implements
	 * {@link IProjectIndexWithDynamicName} or if it does not use an {@link Index} annotation.
	 */
	protected static String resolveIndexNameFromIndexClass(Class<? extends IStorageIndex> cls, Field field)
			throws TriggerCompilationException {
		// Dynamic-name indexes cannot supply a name from the class annotation, so callers must
		// pass one explicitly.
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(cls)) {
			// If the index implements IProjectIndexWithDynamicName then we cannot get the index name from the
			// annotation on the class
			throw new TriggerCompilationException(
					"Explicit store name must be provided for index with dynamic name referenced by field "
							+ field);

		}
		Index indexInfo = cls.getAnnotation(Index.class);
		if (indexInfo == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName() + " annotation missing on index "
					+ cls.getSimpleName() + " referenced by field " + field);
		}
		// The annotation's name is returned as given; no check for an empty name is made.
		return indexInfo.name();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getToStringPrefix());
		sb.append(" [");
		for (Field f : fieldStack) {
			sb.append(f.getName()).append(" -> ");
		}
		sb.append(field.getName()).append("]");
		return sb.toString();
	}

	/** Returns the prefix to be used in {@link #toString()}. */
	protected abstract String getToStringPrefix();

}
