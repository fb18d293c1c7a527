package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marks token elements that belong to an uploaded architecture.
 */
@IndexValueClass
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	/**
	 * Carries no state; its presence alone marks an uploaded architecture element.
	 */
	private static final long serialVersionUID = 1L;
}
