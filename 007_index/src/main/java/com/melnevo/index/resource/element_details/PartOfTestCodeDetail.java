package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marks a token element as test code.
 */
@IndexValueClass
public class PartOfTestCodeDetail extends TokenElementDetailBase {

	/**
	 * Carries no state; its presence alone marks the element as test code.
	 */
	private static final long serialVersionUID = 1L;

}
