/*
 * Reads and writes an option's value by reflection on one field of a ConfigurationBase instance,
 * which the IObjectInstanceRetriever supplies on every access. A field declared exactly as
 * CodeScopeAware holds one value per code scope. Any other field holds a single value that is used
 * for every scope. The constructor rejects final String or primitive fields. getTypeName reports
 * the field's type, or for CodeScopeAware fields the type of its parameter.
 */
package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Default behaviour of an {@link ConfigOptionDescriptorBase} where the value is set in a field.
 */
class WriteToFieldDescriptorBehaviour implements IConfigOptionDescriptorBehaviour {
    private final Field field;
    private final IObjectInstanceRetriever instanceRetriever;

    /**
     * Creates this behaviour for the given field. To retrieve the instance where the field belongs to, the
     * {@link WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever} will be used.
     */
    public WriteToFieldDescriptorBehaviour(Field field, IObjectInstanceRetriever instanceRetriever) {
        CCSMAssert.isNotNull(field);
        CCSMAssert.isNotNull(instanceRetriever);

        // A final String or primitive field set from a constant may have been inlined where it is
        // read, so a reflective write might never be seen. Such fields are rejected here.
        if (field.getType() == String.class || field.getType().isPrimitive()) {
            CCSMAssert.isFalse(Modifier.isFinal(field.getModifiers()),
                    "The auto-exposed field '" + field.getName() + "' of class " + field.getDeclaringClass().getName()
                            + " is final and has a primitive type or type String. Setting a value in the UI will probably have no effect since its default value has been inlined by the compiler. Please remove the final qualifier and set the field to public.");

        }
        this.field = field;
        this.instanceRetriever = instanceRetriever;
    }

    @Override
    public Object retrieveValue(CodeScopeName codeScopeName) {
        try {
            // Only an exact CodeScopeAware declared type takes this path, because the check
            // compares types for equality. A subtype of CodeScopeAware is read as a plain field.
            if (isCodeScopeAwareField(field)) {
                CodeScopeAware<?> codeScopeAware = getCodeScopeAwareObjectInstance(field);
                return codeScopeAware.getValue(codeScopeName);
            }
            // For a plain field, codeScopeName is ignored and the same value comes back for every
            // scope.
            return field.get(instanceRetriever.getObjectInstance());
        } catch (IllegalArgumentException | IllegalAccessException e) {
            CCSMAssert.fail("Could not retrieve value: " + e.getMessage());
            return null;
        }
    }

    @Override
    public List<Object> retrieveValues() {
        try {
            if (isCodeScopeAwareField(field)) {
                CodeScopeAware<?> codeScopeAware = getCodeScopeAwareObjectInstance(field);
                // The list from CodeScopeAware is cast without a check to a list of Object.
                return (List<Object>) codeScopeAware.getValues();
            }
            // A plain field yields a one-element list holding its single value.
            return List.of(retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
        } catch (IllegalArgumentException | IllegalAccessException e) {
            CCSMAssert.fail("Could not retrieve value: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void storeValue(Object value, CodeScopeName codeScopeName) {
        try {
            if (isCodeScopeAwareField(field)) {
                ConfigurationBase config = instanceRetriever.getObjectInstance();
                // Writes go through the configuration's getCodeScopeObject by field name, while
                // reads use field.get.
                CodeScopeAware<?> codeScopeParam = config.getCodeScopeObject(field.getName());
                Class<?> typeOfCodeScopeParameter = CodeScopeAware.getTypeOfCodeScopeParameter(field);
                CCSMAssert.isNotNull(typeOfCodeScopeParameter);
                // The value must be an instance of the CodeScopeAware type parameter. For example,
                // a String value for a CodeScopeAware<Integer> field fails this assertion before
                // anything is stored.
                CCSMAssert.isTrue(typeOfCodeScopeParameter.isInstance(value),
                        "expected value to be of type '%s', but was '%s'"
                                .formatted(typeOfCodeScopeParameter.getName(), value.getClass().getName()));
                codeScopeParam.setGenericValue(codeScopeName, value);
            } else {
                // If the value does not match the field's type, Field.set throws
                // IllegalArgumentException, which is reported through the assertion below.
                field.set(instanceRetriever.getObjectInstance(), value);
            }
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            CCSMAssert.fail("Could not set value: " + e.getMessage());
        }
    }

    @Override
    public String getTypeName() {
        Class<?> type = field.getType();
        // Every enum field reports the fixed name "Enum" instead of its own class name. A
        // CodeScopeAware<Integer> field reports "Integer".
        if (Enum.class.isAssignableFrom(type)) {
            return "Enum";
        } else if (CodeScopeAware.class.isAssignableFrom(type)) {
            Class<?> typeOfCodeScopeParameter = CodeScopeAware.getTypeOfCodeScopeParameter(field);
            CCSMAssert.isNotNull(typeOfCodeScopeParameter);
            return typeOfCodeScopeParameter.getSimpleName();
        }
        return type.getSimpleName();
    }

    private static boolean isCodeScopeAwareField(Field field) {
        return field.getType() == CodeScopeAware.class;
    }

    private CodeScopeAware<?> getCodeScopeAwareObjectInstance(Field field) throws IllegalAccessException {
        return (CodeScopeAware<?>) field.get(instanceRetriever.getObjectInstance());
    }

    /**
     * Supplies the configuration object that owns the field. It is asked again on every read and
     * write, so the behaviour always works on the object returned at that moment.
     */
    public interface IObjectInstanceRetriever {
        ConfigurationBase getObjectInstance();
    }
}
