package eu.galriro.check.framework.core;

/** A check whose finding description depends on its option values. */
public interface IFindingDescriptionModifyingCheck {

	/** Returns the finding description computed from the check's current option values. */
	String computeUpdatedFindingDescription();
}
