package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

/** A configurable option of a check, with the type of its value. */
public interface ICheckOption<T> {

	/** Returns the readable name of the option. */
	String getName();

	/** Returns the description of the option. */
	String getDescription();

	/** Returns the type of the option's value. */
	Class<T> getType();

	/** Returns the value the option has when not configured. */
	T getDefaultValue();

	/** Whether a string (or string collection) option is edited as multi-line text. */
	boolean isMultilineText();

	/** Sets the option's value on the given check. */
	void setOption(CheckImplementationBase check, T value);
}
