package com.melnevo.index.upload.cppcheck.data;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Root element of cppcheck results for usage with JAXB.
 */
@XmlRootElement(name = "results")
public class CppcheckResults {

	/**
	 * Version of the XML result format, read from the version attribute on the root element.
	 */
	@XmlAttribute(name = "version")
	private String resultFormatVersion;

	/**
	 * Contains information about the tool itself in tag <cppcheck>.
	 */
	@XmlElement(name = "cppcheck")
	private CppcheckInfo toolInformation;

	/** The errors, each an {@code <error>} element within the {@code <errors>} element. */
	@XmlElementWrapper(name = "errors")
	@XmlElement(name = "error")
	private List<CppcheckError> errors;

	public String getResultFormatVersion() {
		return resultFormatVersion;
	}

	public void setResultFormatVersion(String resultFormatVersion) {
		this.resultFormatVersion = resultFormatVersion;
	}

	public List<CppcheckError> getErrors() {
		return errors;
	}

	public void setErrors(List<CppcheckError> errors) {
		this.errors = errors;
	}

	public CppcheckInfo getToolInformation() {
		return toolInformation;
	}

	public void setToolInformation(CppcheckInfo toolInformation) {
		this.toolInformation = toolInformation;
	}
}
