package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Empty detail to indicate that a token element is hidden. */
@IndexValueClass
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/**
	 * Carries no state; its presence alone marks the element as hidden.
	 */
	private static final long serialVersionUID = 1L;

}
