/*
 * Wraps a method found on an analysis step, or on an object reached through its field chain, and
 * calls it on a given step instance. The constructor rejects any method that takes parameters with
 * a trigger compilation error. Invocation first resolves the target via the inherited field chain,
 * then calls the method.
 */
package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** Invocation metadata for {@link com.melnevo.core.analysis.PostStepParameterInjection} */
public class AnalysisStepPostInjectionMethod extends AnalysisStepMemberAccessorBase {

	/** The method to access. */
	private final Method method;

	/** Create. */
	/* package */ AnalysisStepPostInjectionMethod(Method method, List<Field> fieldStack)
			throws TriggerCompilationException {
		super(fieldStack);
		this.method = method;
		method.setAccessible(true);
		// invoke always passes no arguments, so a method with parameters is rejected here at
		// construction rather than failing on every call.
		if (method.getParameterTypes().length != 0) {
			throw new TriggerCompilationException(
					"AnalysisStep post parameter injection methods must not have parameters! Method: "
							+ method.getDeclaringClass().getName() + "#" + method.getName());
		}
	}

	/**
	 * Execute the method on the analysisStep.
	 */
	public void invoke(AnalysisStepBase analysisStepInstance) {
		try {
			// A null field in the chain trips the base-class assertion before the method runs.
			Object instance = getInstanceFromFieldStack(analysisStepInstance);
			method.invoke(instance);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Illegal access: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new AssertionError("Illegal target: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "Post injection method: ";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMemberName() {
		// The method name closes the chain in the base toString output.
		return method.getName();
	}
}
