package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Stored form of an include search path entry at storage version 123: the kind of search path option and the path.
 */
public record V123IncludeSearchPathEntry(V123EIncludePathSearchType searchPathType, String searchPath)
		implements Serializable {

	/** Returns the entry as compiler option, e.g. <code>-I "include"</code>. */
	@Override
	public String toString() {
		return searchPathType.getOptionString() + " \"" + searchPath + "\"";
	}
}
