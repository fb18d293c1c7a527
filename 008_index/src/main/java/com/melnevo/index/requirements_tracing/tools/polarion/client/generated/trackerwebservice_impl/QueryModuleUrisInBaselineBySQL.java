package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sqlQuery" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="baselineRevision" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sqlQuery", "baselineRevision"})
@XmlRootElement(name = "queryModuleUrisInBaselineBySQL")
public class QueryModuleUrisInBaselineBySQL {

	// The schema requires both strings. The propOrder puts sqlQuery before baselineRevision in the
	// XML.
	@XmlElement(required = true)
	protected String sqlQuery;

	// This is kept as a string, exactly as the schema types it. No numeric parsing happens here.
	@XmlElement(required = true)
	protected String baselineRevision;

	/**
	 * Gets the value of the sqlQuery property.
	 */
	public String getSqlQuery() {
		return sqlQuery;
	}

	/**
	 * Sets the value of the sqlQuery property.
	 */
	public void setSqlQuery(String value) {
		this.sqlQuery = value;
	}

	/**
	 * Gets the value of the baselineRevision property.
	 */
	public String getBaselineRevision() {
		return baselineRevision;
	}

	/**
	 * Sets the value of the baselineRevision property.
	 */
	public void setBaselineRevision(String value) {
		// The value is stored as given, with no null or format check.
		this.baselineRevision = value;
	}

}
