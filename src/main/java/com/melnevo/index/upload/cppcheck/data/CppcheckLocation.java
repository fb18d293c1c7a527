package com.melnevo.index.upload.cppcheck.data;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A location of a cppcheck error: the file and the 1-based line (and column) in it, with an optional note on what
 * happens at this location.
 */
@XmlRootElement(name = "location")
public class CppcheckLocation {

	/** Path of the file, as given to cppcheck. */
	@XmlAttribute
	private String file;

	/** 1-based line in the file. */
	@XmlAttribute
	private int line;

	/** 1-based column in the line, 0 if not given. */
	@XmlAttribute
	private int column;

	/** Note on the location, e.g. the step of a data flow. */
	@XmlAttribute
	private String info;

	/** See {@link #file}. */
	public String getFile() {
		return file;
	}

	/** See {@link #line}. */
	public int getLine() {
		return line;
	}

	/** See {@link #column}. */
	public int getColumn() {
		return column;
	}

	/** See {@link #info}. */
	public String getInfo() {
		return info;
	}
}
