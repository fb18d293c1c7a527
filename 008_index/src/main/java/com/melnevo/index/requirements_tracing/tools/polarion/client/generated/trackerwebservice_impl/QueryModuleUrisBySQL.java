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
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sqlQuery"})
@XmlRootElement(name = "queryModuleUrisBySQL")
public class QueryModuleUrisBySQL {

	// This is required by the schema but null until set. A null value is dropped from the XML
	// unless marshalling is validated.
	@XmlElement(required = true)
	protected String sqlQuery;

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
		// The query text is stored verbatim. Nothing here escapes or checks it.
		this.sqlQuery = value;
	}

}
