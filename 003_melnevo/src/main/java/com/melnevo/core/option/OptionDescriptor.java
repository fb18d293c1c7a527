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

/**
 * Description of an {@link IOption} that is used to generate the option UI in Melnevo.
 * 
 */
public final class OptionDescriptor {

	/** Unique identifier for this particular option. */
	@JsonProperty
	private final String id;

	/** Human-readable name (for UI). */
	@JsonProperty
	private final String name;

	/** Human-readable description. */
	@JsonProperty
	private final String description;

	/**
	 * The various parameters this option has to be configured. If empty, this option does not require any
	 * parameterization.
	 */
	@JsonProperty
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** Default value of this option. */
	@JsonProperty
	private final IOption defaultValue;

	/** Option class of this option */
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/**
	 * The option can either be a single entry or a list of entries, to allow inserting values without colliding with a
	 * potentially user-defined name.
	 */
	@JsonProperty
	private final boolean multiple;

	/** The category to which this option belongs. */
	@JsonProperty
	private final String category;

	/** The index of the category to which this option belongs. */
	@JsonProperty
	private final int categoryIndex;

	/** Ordering hint for the UI. */
	@JsonProperty
	private final int orderingHint;

	/**
	 * Whether this option is hidden from the user, but can still be provided via file. If this is false the option is
	 * always visible to the user.
	 */
	@JsonProperty
	private final boolean hidden;

	/**
	 * If {@link #multiple} is true, a UI will have to offer the user a way to enter a custom entry name. This is only
	 * used for pre-defined options to choose a nicer name.
	 */
	@JsonProperty
	private final String defaultMultiEntryName;

	/**
	 * Creates a descriptor for the option with the given {@code id}, {@code name}, and {@code defaultValue}, for the
	 * class specified via {@code optionClass}, which must be the same is {@code defaultValue}'s class.
	 */
	public <T extends IOption> OptionDescriptor(String id, String name, T defaultValue, Class<T> optionClass,
			boolean multiple, boolean hidden) {
		// An empty entry name lets the other constructor fall back to the name declared on the
		// Option annotation.
		this(id, name, defaultValue, optionClass, multiple, hidden, "");
	}

	/**
	 * Creates a descriptor for the option with the given {@code id}, {@code name}, and {@code defaultValue}, for the
	 * class specified via {@code optionClass}, which must be the same is {@code defaultValue}'s class.
	 */
	public <T extends IOption> OptionDescriptor(String id, String name, T defaultValue, Class<T> optionClass,
			boolean multiple, boolean hidden, String defaultMultiEntryName) {
		this.id = id;
		this.name = name;
		this.defaultValue = defaultValue;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;

		// Classes without the Option annotation still get a descriptor, placed in the OTHER
		// category with fixed defaults.
		Option optionAnnotation = optionClass.getAnnotation(Option.class);
		if (optionAnnotation != null) {
			this.category = optionAnnotation.category().getName();
			this.categoryIndex = optionAnnotation.category().ordinal();
			this.orderingHint = optionAnnotation.orderingHint();
			this.description = optionAnnotation.description();
			// An explicit non-empty name here takes precedence over the annotation's
			// defaultMultiEntryName.
			if (defaultMultiEntryName.isEmpty()) {
				this.defaultMultiEntryName = optionAnnotation.defaultMultiEntryName();
			} else {
				this.defaultMultiEntryName = defaultMultiEntryName;
			}
		} else {
			this.category = EOptionCategory.OTHER.getName();
			this.categoryIndex = EOptionCategory.OTHER.ordinal();
			// Fixed hint for unannotated classes, so their ordering does not come from any
			// annotation.
			this.orderingHint = 1000;
			this.description = "";
			this.defaultMultiEntryName = defaultMultiEntryName;
		}

		// Must run last, since it reads optionClass, which is assigned above.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/** Checks constraints on all IOption implementations. */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		// Fails for a null class too, so a null optionClass is reported here rather than later by
		// reflection.
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);

		try {
			// Only checks that a public no-argument constructor exists; the instance is not kept.
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		// One parameter descriptor per annotated field; a class without such fields yields an
		// empty list, meaning no parameterization.
		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}
	}

	/** Returns the active option fields of the class. */
	/* package */ static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			// Static and transient fields are skipped even when they carry OptionFieldDescription.
			if (!isIgnoredOptionField(field)) {
				if (field.isAnnotationPresent(OptionFieldDescription.class)) {
					result.add(field);
				}
			}
		}
		return result;
	}

	/** Returns whether the field is an ignored option field. */
	private static boolean isIgnoredOptionField(Field field) {
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	/**
	 * Returns the unique id for this option.
	 */
	public String getId() {
		return id;
	}

	/** Returns the plain-text name of this option. */
	public String getName() {
		return name;
	}

	/** The category to which this option belongs. */
	public String getCategory() {
		return category;
	}

	/**
	 * Returns whether this option is hidden from the user, but can still be provided via file.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Get the parameter descriptions for this option.
	 */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		// Callers get an unmodifiable list, so the descriptor's parameters cannot be changed from
		// outside.
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	/**
	 * Returns the option class of this option
	 */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/**
	 * The option can either be a single entry or a list of entries. This method indicates which of these it is.
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * If {@link #isMultiple()} returns true, the default name of a single entry of the list. This is only needed for
	 * pre-defined entries through the {@link #defaultValue} so that the UI can choose a nicer name than having to ask
	 * the user.
	 */
	public String getDefaultMultiEntryName() {
		return defaultMultiEntryName;
	}
}
