package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The location of a {@link StackFrame}: the name of the file that implements the method and the line the frame was
 * thrown at.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("fileName")
	private String fileName;
	@JsonProperty("lineNumber")
	private int lineNumber;

	/** No-argument constructor for deserialization. */
	private Location() {
		this("", 0);
	}

	/** Constructor. */
	public Location(String fileName, int lineNumber) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/** Returns the name of the file, e.g. <i>Foo.java</i>. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the line the stack frame was thrown at. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Starts with a space, as StackFrame appends it directly after the method name.
		return " location=\"" + fileName + ":" + lineNumber + "\"";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(fileName, lineNumber);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Location other = (Location) o;
		return lineNumber == other.lineNumber && Objects.equals(fileName, other.fileName);
	}
}
