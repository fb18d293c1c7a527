package com.melnevo.index.upload.cppcheck.data;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/** Information about the cppcheck tool that wrote the results (tag {@code <cppcheck>}). */
@XmlRootElement(name = "cppcheck")
public class CppcheckInfo {

	/** Version of cppcheck. */
	@XmlAttribute
	private String version;

	/** See {@link #version}. */
	public String getVersion() {
		return version;
	}
}
