package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marks token elements that belong to a project module.
 */
@IndexValueClass
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/**
	 * Carries no state; its presence alone marks project module membership.
	 */
	private static final long serialVersionUID = 1L;

}
