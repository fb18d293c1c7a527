package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Details about a test.
 */

public class V66TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The test name, which uniformly identifies a test */
	public final String uniformPath;

	/** Full source path of the (closest) implementation of the test. */
	private final @Nullable String sourcePath;

	/** The full test source code (if available). */
	private final @Nullable String content;

	/** The put-time stamp the information was last changed. */
	private long lastChangedTimestamp;

	/** The {@link LinkedHashMap} containing the details. */
	private final LinkedHashMap<String, String> properties = null;

	/**
	 * Creates a new {@link V66TestDetails} with all fields empty.
	 */
	public V66TestDetails() {
		// Every field is null or zero; callers must handle a null path and content.
		this.uniformPath = null;
		this.content = null;
		this.sourcePath = null;
		this.lastChangedTimestamp = 0;
	}

	/** Returns the full test source code. */
	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		// Returns null for an instance made by the no-argument constructor.
		return uniformPath;
	}

}
