/*
 * Holds an option's name, description, multi-line flag, value type and default value, each fixed
 * in the constructor and returned by its getter; concrete subclasses must still implement
 * setOption from ICheckOption.
 */
package eu.galriro.check.framework.core.option;

/** Base class of options a check declares in code rather than with {@link CheckOption} fields. */
public abstract class CheckOptionBase<T> implements ICheckOption<T> {

	private final String name;
	private final String description;
	private final boolean multilineText;
	private final Class<T> type;
	/**
	 * Returned as given by getDefaultValue; the constructor does not compare it against type or
	 * reject null.
	 */
	private final T defaultValue;

	/** Creates the option. */
	protected CheckOptionBase(String name, String description, boolean multilineText, Class<T> type,
			T defaultValue) {
		this.name = name;
		this.description = description;
		this.multilineText = multilineText;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Class<T> getType() {
		return type;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean isMultilineText() {
		return multilineText;
	}
}
