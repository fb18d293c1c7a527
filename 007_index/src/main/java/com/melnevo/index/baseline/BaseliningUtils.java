package com.melnevo.index.baseline;

/**
 * Contains some utils for the baselining in the webapp.
 */
public class BaseliningUtils {

	/**
	 * The name of the request parameter used to specify the optional baseline
	 * used to filter the presented issues.
	 */
	public static final String BASELINE_PARAMETER_NAME = "baseline";

}
