package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;

/**
 * Allows to retrieve or store values in the configuration object, thereby
 * handling {@link CodeScopeAware} fields. This version of
 * {@link IConfigOptionDescriptorBehaviour} happens to use navigation in relation to a
 * specific instance ({@link IObjectInstanceRetriever}). There may be other
 * solutions for accessing values where no such reference object is available.
 */
/* package */ class WriteToFieldDescriptorBehaviour implements IConfigOptionDescriptorBehaviour {

    /**
     * The field to write to.
     */
    private final Field field;

    /**
     * Must be an outer instance that holds the field above.
     */
    private final IObjectInstanceRetriever instanceRetriever;

    /**
     * Constructor.
     *
     * @param field             field to write to. It is not allowed to be <code>final</code>
     *                          if its type is a {@link String} or a primitive type (e.g.
     *                          <code>int, double</code>, etc.).
     * @param instanceRetriever must be an outer instance that holds the field above.
     */
    public WriteToFieldDescriptorBehaviour(@NonNull Field field, @NonNull IObjectInstanceRetriever instanceRetriever) {
        CCSMAssert.isNotNull(field);
        CCSMAssert.isNotNull(instanceRetriever);
        // Final String or primitive fields with constant initializers are inlined, so writes
        // through reflection would not be seen by code reading them.
        if (field.getType() == String.class || field.getType().isPrimitive()) {
            CCSMAssert.isFalse(Modifier.isFinal(field.getModifiers()),
                    "The auto-exposed field '" + field.getName() + "' of class " + field.getDeclaringClass().getName()
                            + " is final and has a primitive type or type String. Setting a value in the UI will probably have no effect since its default value has been inlined by the compiler. Please remove the final qualifier and set the field to public.");
        }
        this.field = field;
        this.instanceRetriever = instanceRetriever;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object retrieveValue(CodeScopeName codeScopeName) {
        try {
            // Code-scope-aware fields hold per-scope values inside a wrapper object, not the value
            // itself.
            if (isCodeScopeAwareField(field)) {
                CodeScopeAware<?> codeScopeAware = getCodeScopeAwareObjectInstance(field);
                return codeScopeAware.getValue(codeScopeName);
            }
            return field.get(instanceRetriever.getObjectInstance());
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Access failures are turned into AssertionError, so callers never see checked
            // exceptions.
            throw new AssertionError("Could not retrieve value: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object retrieveDefaultValue() {
        try {
            if (isCodeScopeAwareField(field)) {
                CodeScopeAware<?> codeScopeAware = getCodeScopeAwareObjectInstance(field);
                // Code-scope-aware fields report the wrapper's own default; plain fields return
                // their current value as the default.
                return codeScopeAware.defaultValue();
            }
            return field.get(instanceRetriever.getObjectInstance());
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new AssertionError("Could not retrieve default value: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull UnmodifiableList<?> retrieveValues() {
        try {
            if (isCodeScopeAwareField(field)) {
                CodeScopeAware<?> codeScopeAware = getCodeScopeAwareObjectInstance(field);
                return CollectionUtils.asUnmodifiable(codeScopeAware.getValues());
            }
            // A plain field has exactly one value, so it is wrapped in a one-element list.
            return CollectionUtils.asUnmodifiable(Collections.singletonList(retrieveDefaultValue()));
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new AssertionError("Could not retrieve value: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeValue(Object value, CodeScopeName codeScopeName) {
        try {
            if (isCodeScopeAwareField(field)) {
                ConfigurationBase config = instanceRetriever.getObjectInstance();
                // The wrapper is looked up by field name through the configuration, not read
                // through reflection.
                CodeScopeAware<?> codeScopeParam = config.getCodeScopeObject(field.getName());

                Class<?> typeOfCodeScopeParameter = CodeScopeAware.getTypeOfCodeScopeParameter(field);
                CCSMAssert.isNotNull(typeOfCodeScopeParameter);
                // The value must match the wrapper's type parameter, because setGenericValue gives
                // no type check.
                CCSMAssert.isTrue(typeOfCodeScopeParameter.isInstance(value), "expected value to be of type '%s', but was '%s'".formatted(typeOfCodeScopeParameter.getName(), value.getClass().getName()));
                codeScopeParam.setGenericValue(codeScopeName, value);
                return;
            }
            // Plain fields are overwritten directly and have no per-scope values.
            field.set(instanceRetriever.getObjectInstance(), value);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            throw new AssertionError("Could not set value: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the type information of {@link #field}. In the case of
     * {@link CodeScopeAware} it returns the typeName of the first type parameter,
     * assuming this is the type that was passed at the definition of the subclass
     * of {@link ConfigurationBase}.
     */
    @Override
    public String getTypeName() {
        // The DurationField annotation is checked first, so it takes precedence over the declared
        // type.
        if (field.isAnnotationPresent(DurationField.class)) {
            CCSMAssert.isTrue(field.getType() == Duration.class,
                    "@" + DurationField.class.getSimpleName()
                            + " may only be applied to fields of type " + Duration.class.getName()
                            + ", but field '" + field.getName() + "' of class " + field.getDeclaringClass().getName()
                            + " is of type " + field.getType().getName() + ".");
            return Duration.class.getSimpleName();
        }
        Class<?> type = field.getType();
        if (Enum.class.isAssignableFrom(type)) {
            // Every enum maps to the shared name Enum; the concrete enum type is not included.
            return Enum.class.getSimpleName();
        }
        if (CodeScopeAware.class.isAssignableFrom(type)) {
            // Code-scope-aware fields report the type they wrap, e.g. String for a wrapper of
            // String.
            Class<?> typeOfCodeScopeParameter = CodeScopeAware.getTypeOfCodeScopeParameter(field);
            CCSMAssert.isNotNull(typeOfCodeScopeParameter);
            return typeOfCodeScopeParameter.getSimpleName();
        }
        return type.getSimpleName();
    }

    /**
     * Returns whether {@link #field} is a {@link CodeScopeAware} type field.
     */
    private static boolean isCodeScopeAwareField(Field field) {
        // Exact type comparison; fields declared with a subclass of CodeScopeAware are treated as
        // plain fields.
        return field.getType() == CodeScopeAware.class;
    }

    /**
     * Returns the object instance of the given field with {@link CodeScopeAware}
     * type.
     */
    private CodeScopeAware<?> getCodeScopeAwareObjectInstance(Field field) throws IllegalAccessException {
        return (CodeScopeAware<?>) field.get(instanceRetriever.getObjectInstance());
    }

    /**
     * Abstracts the retrieval of the {@link ConfigurationBase} object instance which
     * contains the {@link #field} used in the
     * {@link WriteToFieldDescriptorBehaviour} instance.
     */
    public interface IObjectInstanceRetriever {
        /**
         * Returns the instance as stated above.
         */
        ConfigurationBase getObjectInstance();
    }
}
