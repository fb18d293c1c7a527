package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** Used to describe an option in the Melnevo UI. */
public final class OptionDescriptor {

	/** ID of the option. */
	@JsonProperty("id")
	private final String id;

	/** Name of the option. */
	@JsonProperty("name")
	private final String name;

	/** Parameter descriptions for the option. */
	@JsonProperty("parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** The class implementing the option. */
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/** Whether this option can be executed multiple times. */
	@JsonProperty("multiple")
	private final boolean multiple;

	/** The category of the option, used in the UI. */
	@JsonProperty("category")
	private final String category;

	/** The ordering index of the option inside the category, used in the UI. */
	@JsonProperty("categoryIndex")
	private final int categoryIndex;

	/**
	 * The ordering hint of the option inside the category, used by the options list
	 * sorter.
	 */
	@JsonProperty("orderingHint")
	private final int orderingHint;

	/**
	 * Whether the option is hidden.
	 */
	@JsonProperty("hidden")
	private final boolean hidden;

	/**
	 * Initializes this descriptor.
	 * 
	 * @param id          Sets {@link #id}.
	 * @param name        Sets {@link #name}.
	 * @param optionClass Sets {@link #optionClass}.
	 * @param multiple    Sets {@link #multiple}.
	 * @param hidden      Sets {@link #hidden}
	 */
	public OptionDescriptor(String id, String name, Class<? extends IOption> optionClass, boolean multiple,
			boolean hidden) {
		this.id = id;
		this.name = name;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;
		Option optionAnnotation = optionClass.getAnnotation(Option.class);
		if (optionAnnotation != null) {
			this.category = optionAnnotation.category().getName();
			this.categoryIndex = optionAnnotation.category().ordinal();

			this.orderingHint = optionAnnotation.orderingHint();
		} else {
			this.category = EOptionCategory.OTHER.getName();
			this.categoryIndex = EOptionCategory.OTHER.ordinal();
			this.orderingHint = 1000;
		}

		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/**
	 * Extracts {@link #parameterDescriptions} from {@link #optionClass} fields
	 * and performs consistency checks.
	 */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);

		try {
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}
	}

	/**
	 * Returns all reflection fields of <code>optionClass</code> annotated with
	 * {@link OptionFieldDescription}. This includes fields from parent classes.
	 */
	static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();

		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			if (!isIgnoredOptionField(field) && field.isAnnotationPresent(OptionFieldDescription.class)) {
				result.add(field);
			}
		}

		return result;
	}

	/**
	 * Returns <code>true</code> if the given field is ignored during automatic
	 * exporting of fields of an option. This is the case for both transient
	 * fields and static fields.
	 */
	private static boolean isIgnoredOptionField(Field field) {
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	/**
	 * Returns {@link #id}.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns {@link #name}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns {@link #parameterDescriptions}.
	 */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		return CollectionUtils.asUnmodifiable(this.parameterDescriptions);
	}

	/**
	 * Returns {@link #optionClass}.
	 */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/**
	 * Returns {@link #multiple}.
	 */
	public boolean isMultiple() {
		return multiple;
	}
}
