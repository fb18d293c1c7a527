package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.solmerio.lib.commons.reflect.TypeConversionException;

/**
 * Corresponds to one field in a {@link AnalysisStepBase} that is annotated as
 * {@link StepParameter} and can be set to a configured value.
 */
public class AnalysisStepParameter extends AnalysisStepFieldAccessorBase {

	private final StepParameter parameter;
	private final String namePrefix;

	AnalysisStepParameter(Field field, List<Field> fieldStack, String namePrefix, StepParameter parameter)
			throws TriggerCompilationException {
		super(field, fieldStack);
		this.namePrefix = namePrefix;
		this.parameter = parameter;
	}

	/**
	 * Returns the name of this parameter, including the name prefix.
	 */
	public String getName() {
		// The prefix comes from enclosing parameter objects and is empty for fields declared
		// directly on the step; this full name is the uniqueness key checked by the initializer.
		return namePrefix + parameter.value();
	}

	@Override
	protected String getToStringPrefix() {
		return "Step parameter: " + getName();
	}

	/**
	 * Sets the value of this parameter on the given instance to the given value.
	 */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}

	/**
	 * Returns whether this parameter was marked as optional
	 */
	public boolean isOptional() {
		return parameter.optional();
	}

	/**
	 * Converts the given user-specified value to the parameter's type.
	 */
	public Object parseValue(TriggerDescription.Parameter<?> value) throws TriggerCompilationException {
		// The generic type is used so that element types of collections and similar are available
		// for conversion.
		Type targetType = getField().getGenericType();
		try {
			return value.as(targetType);
		} catch (TypeConversionException e) {
			// Conversion failures are rethrown as compile errors naming this parameter, so bad
			// configuration surfaces when the trigger is built.
			throw new TriggerCompilationException("Could not convert '" + value + "' to type " + targetType + " in "
					+ this, e);
		}

	}

	/**
	 * Returns the type of the n-th generic type argument, as determined via reflection on the provided field.
	 */
	static Class<?> getNthGenericTypeArgument(Field field, int index) throws TriggerCompilationException {
		Type typeArgument = getTypeOfNthGenericTypeArgument(field, index);
		// Wildcards, type variables or nested parameterized types are rejected, e.g. List<String>
		// gives String for index 0 but List<List<String>> fails.
		if (!(typeArgument instanceof Class)) {
			throw new TriggerCompilationException("Expecting type argument " + index + " of field " + field
					+ " to be of type Class, but was " + typeArgument.getClass());
		}
		return (Class<?>) typeArgument;
	}

	private static Type getTypeOfNthGenericTypeArgument(Field field, int index) throws TriggerCompilationException {
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new TriggerCompilationException("Expecting type of field " + field
					+ " to be of ParameterizedType, but was " + field.getGenericType().getClass());
		}
		// An index beyond the number of type arguments throws ArrayIndexOutOfBoundsException
		// rather than a compile error.
		return ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[index];
	}
}
