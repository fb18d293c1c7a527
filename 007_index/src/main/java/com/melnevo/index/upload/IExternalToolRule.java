package com.melnevo.index.upload;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Represents a rule provided by an external tool.
 */
public interface IExternalToolRule {

	/** Identifier of the finding */
	String getId();

	/** Short description, typically the same as the id. */
	String getShortDescription();

	/** Full description of the rule. */
	String getFullDescription();

	/** Finding enablement */
	EFindingEnablement getFindingEnablement();

}
