/*
 * Resolves an object nested inside an analysis step by following a chain of reflective fields, and
 * renders that chain for diagnostics. Subclasses supply the member at the end of the chain and a
 * label prefix. The constructor makes every field accessible once, so later reads need no further
 * setup.
 */
package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Base class for all analysis step field and method accessors. */
public abstract class AnalysisStepMemberAccessorBase {

	/**
	 * Ordered from the field on the step itself inward; an empty list makes the step its own
	 * target.
	 */
	private final List<Field> fieldStack;

	protected AnalysisStepMemberAccessorBase(List<Field> fieldStack) {
		this.fieldStack = fieldStack;
		for (Field field : fieldStack) {
			field.setAccessible(true);
		}
	}

	protected abstract String getToStringPrefix();

	protected Object getInstanceFromFieldStack(AnalysisStepBase instance) throws IllegalAccessException {
		Object currentInstance = instance;
		// Each field is read on the result of the previous one, so a null intermediate fails the
		// assertion instead of passing null further down.
		for (Field field : fieldStack) {
			Object newInstance = field.get(currentInstance);

			CCSMAssert.isNotNull(newInstance, () -> "Analysis Step Field '" + field.getName() + "' of class '"
					+ field.getDeclaringClass() + "' was null. Did you forget to initialize it?");

			currentInstance = newInstance;
		}
		return currentInstance;
	}

	/** {@inheritDoc}. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getToStringPrefix());
		builder.append(" [");
		// With fields a and b and member m this yields "prefix [a -> b -> m]".
		for (Field field : fieldStack) {
			builder.append(field.getName()).append(" -> ");
		}
		builder.append(getMemberName()).append("]");
		return builder.toString();
	}

	protected abstract String getMemberName();
}
