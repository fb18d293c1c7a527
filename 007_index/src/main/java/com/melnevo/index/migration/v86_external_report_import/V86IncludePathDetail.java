package com.melnevo.index.migration.v86_external_report_import;

import java.util.ArrayList;
import java.util.List;

/**
 * Class holding include path detail.
 */
public class V86IncludePathDetail extends V86TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	private final List<String> includePath = new ArrayList<>();

	/** Returns the include path elements. */
	public List<String> getIncludePath() {
		// Returns the live list; callers fill it in place.
		return includePath;
	}
}
