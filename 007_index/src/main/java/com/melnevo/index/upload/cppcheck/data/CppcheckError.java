package com.melnevo.index.upload.cppcheck.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

/**
 * This class contains description for an individual error.
 */
@XmlRootElement(name = "error")
public class CppcheckError implements Comparable<CppcheckError> {

	/** Identifier (resp. Code) of the finding. */
	@XmlAttribute
	private String id;

	/** Severity of the finding. */
	@XmlAttribute
	private ECppcheckSeverity severity;

	/** Short description. */
	@XmlAttribute(name = "msg")
	private String message;

	/** Verbose description. */
	@XmlAttribute(name = "verbose")
	private String verboseMessage;

	/** Whether the analysis might have reported a {@link #message} that is incorrect. */
	@XmlAttribute
	private boolean inconclusive;

	/**
	 * Locations affected by the finding. The first location is the primary location, the other are secondary ones.
	 */
	@XmlElement(name = "location")
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<CppcheckLocation> locations;

	/** Symbols referenced in the check that we should filter by. */
	@XmlElement(name = "symbol")
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<String> symbols;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ECppcheckSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(ECppcheckSeverity severity) {
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getVerboseMessage() {
		return verboseMessage;
	}

	public void setVerboseMessage(String verboseMessage) {
		this.verboseMessage = verboseMessage;
	}

	public boolean isInconclusive() {
		return inconclusive;
	}

	public void setInconclusive(boolean inconclusive) {
		this.inconclusive = inconclusive;
	}

	public List<CppcheckLocation> getLocations() {
		return locations;
	}

	public void setLocations(List<CppcheckLocation> locations) {
		this.locations = locations;
	}

	public List<String> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<String> symbols) {
		this.symbols = symbols;
	}

	/**
	 * @return The primary location of the finding (or null, in case the finding has no location).
	 */
	public CppcheckLocation getPrimaryLocation() {
		// Locations must be non-null here; an error read without any location element would fail
		// before the size check.
		if (locations.size() <= 0) {
			return null;
		}
		return locations.get(0);
	}

	/**
	 * @return Secondary locations, which are placed in a way to provide easier
	 * understanding of the finding.
	 */
	public List<CppcheckLocation> getSecondaryLocations() {
		// The first location is primary, so secondary locations exist only when there are at least
		// two.
		if (locations.size() <= 1) {
			return Collections.emptyList();
		}

		// The result is a view backed by the locations list, so later changes to that list show
		// through it.
		return locations.subList(1, locations.size());
	}

	/**
	 * Orders errors by severity and then by id.
	 */
	@Override
	public int compareTo(CppcheckError other) {
		// Severity order is enum declaration order, so ERROR sorts first; ids must be non-null
		// when severities are equal.
		if (severity == other.severity) {
			return id.compareTo(other.id);
		}
		return severity.compareTo(other.severity);
	}
}
