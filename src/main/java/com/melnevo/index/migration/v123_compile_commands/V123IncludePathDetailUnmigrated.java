package com.melnevo.index.migration.v123_compile_commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of the include path detail before storage version 123: a plain list of include directories.
 */
public class V123IncludePathDetailUnmigrated extends V123TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The include directories. */
	private final List<String> includePath = new ArrayList<>();

	/** Returns the include directories. */
	public List<String> getIncludePath() {
		return includePath;
	}
}
