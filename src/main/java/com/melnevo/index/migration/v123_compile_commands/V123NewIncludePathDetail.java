package com.melnevo.index.migration.v123_compile_commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of the include path detail of the new compilation command before storage version 123: the include
 * search paths with the kind of option that named each.
 */
public class V123NewIncludePathDetail extends V123TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The include search paths in the order of the command line. */
	final List<V123IncludeSearchPathEntry> includeSearchPaths = new ArrayList<>();
}
