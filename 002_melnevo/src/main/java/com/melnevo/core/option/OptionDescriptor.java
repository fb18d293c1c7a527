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

/** Class that contains metadata for an IOption class */
public final class OptionDescriptor {

	/** Globally unique identifier for this option. */
	@JsonProperty("id")
	private final String id;

	/** The display name. */
	@JsonProperty("name")
	private final String name;

	/** The description for this option. */
	@JsonProperty("description")
	private final String description;

	/** The descriptions of the parameters. */
	@JsonProperty("parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** The default instance of the option. */
	@JsonProperty("defaultValue")
	private final IOption defaultValue;

	/** Implementation class of IOption. */
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/**
	 * If true, this option is allowed to be added multiple times, otherwise a single entity of it must be configured at
	 * a time.
	 */
	@JsonProperty("multiple")
	private final boolean multiple;

	/** Category of options. */
	@JsonProperty("category")
	private final String category;

	/** Index for the ordering depending on the category. */
	@JsonProperty("categoryIndex")
	private final int categoryIndex;

	/** Hint on where in a category this option should be placed. */
	@JsonProperty("orderingHint")
	private final int orderingHint;

	/** If hidden, this option wont be displayed in UI. */
	@JsonProperty("hidden")
	private final boolean hidden;

	/**
	 * The default name that is used when multiple entries are added. Each of the entries has this name with a number
	 * appended.
	 */
	@JsonProperty("defaultMultiEntryName")
	private final String defaultMultiEntryName;

	/**
	 * Creates a new metadata object for the given values.
	 */
	public <T extends IOption> OptionDescriptor(String id, String name, T defaultValue, Class<T> optionClass,
												boolean multiple, boolean hidden) {
		// An empty multi-entry name means the annotation's default is used, if the annotation
		// exists.
		this(id, name, defaultValue, optionClass, multiple, hidden, "");
	}

	/**
	 * Creates a new metadata object for the given values.
	 */
	public <T extends IOption> OptionDescriptor(String id, String name, T defaultValue, Class<T> optionClass,
												boolean multiple, boolean hidden, String defaultMultiEntryName) {
		this.id = id;
		this.name = name;
		this.defaultValue = defaultValue;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;
		// Without an @Option annotation the option falls into category OTHER with ordering hint
		// 1000 and an empty description.
		Option optionAnnotation = optionClass.getAnnotation(Option.class);
		if (optionAnnotation != null) {
			category = optionAnnotation.category().getName();
			// Sorting uses the category's ordinal, so reordering the category enum changes display
			// order.
			categoryIndex = optionAnnotation.category().ordinal();
			orderingHint = optionAnnotation.orderingHint();
			description = optionAnnotation.description();
			// An explicitly passed non-empty name overrides the annotation's default.
			if (defaultMultiEntryName.isEmpty()) {
				this.defaultMultiEntryName = optionAnnotation.defaultMultiEntryName();
			} else {
				this.defaultMultiEntryName = defaultMultiEntryName;
			}
		} else {
			category = EOptionCategory.OTHER.getName();
			categoryIndex = EOptionCategory.OTHER.ordinal();
			orderingHint = 1000;
			description = "";
			this.defaultMultiEntryName = defaultMultiEntryName;
		}
		// Runs last, once optionClass is assigned; it fails on a class without a public no-arg
		// constructor.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/** Check constraints on an option. Can be used on extension loading. */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);
		// check for parameter-less constructor
		try {
			// A public no-arg constructor is required; non-public ones count as missing.
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		// Parameter descriptions follow the field order returned by ReflectionUtils.getAllFields.
		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}
	}

	/** Returns the non-static, non-transient fields annotated with {@link OptionFieldDescription}. */
	/* package */
	static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			// Static and transient fields are skipped even when annotated, since they are not part
			// of the option's value.
			if (isIgnoredOptionField(field)) {
				continue;
			}
			if (field.isAnnotationPresent(OptionFieldDescription.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Returns true if the given field should be ignored for the generation of a UI for the IOption of that field.
	 */
	private static boolean isIgnoredOptionField(Field field) {
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Getter. */
	public String getName() {
		return name;
	}

	/** Getter. */
	public String getCategory() {
		return category;
	}

	/** Getter. */
	public boolean isHidden() {
		return hidden;
	}

	/** Getter. */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		// Callers get a read-only view; the list is filled only during construction.
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	/** Getter. */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Getter. */
	public boolean isMultiple() {
		return multiple;
	}

	/** Getter. */
	public String getDefaultMultiEntryName() {
		return defaultMultiEntryName;
	}

}
