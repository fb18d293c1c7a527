package com.melnevo.core.analysis.configuration.model.option;

/**
 * Enum interface for enum {@link ConfigExposed} fields. All options of these enums will display the result of
 * {@link IReadableNameEnum#getReadableName()} in the frontend. All implementing enums will <b>only</b> use the result
 * of {@link IReadableNameEnum#getReadableName()} as name in the frontend rather than both readable and normal name. For
 * this reason the frontend must <b>not</b> perform a match on the name itself.
 */
public interface IReadableNameEnum {

	/**
	 * The readable name for the {@link EnumOptionDescriptor} of the enum implementing this interface. The readable name
	 * will be displayed in the Javascript Frontend only.
	 */
	String getReadableName();
}
