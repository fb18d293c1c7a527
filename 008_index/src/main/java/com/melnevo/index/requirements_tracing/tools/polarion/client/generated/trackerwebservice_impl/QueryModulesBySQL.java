package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="fields" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sqlQuery", "fields"})
@XmlRootElement(name = "queryModulesBySQL")
public class QueryModulesBySQL {

	// This is required but null until set. The propOrder puts it before fields in the XML.
	@XmlElement(required = true)
	protected String sqlQuery;

	// This remains null, and is left out of the XML, unless the getter is called first or the list
	// is filled.
	@XmlElement(required = true)
	protected List<String> fields;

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
	 * Gets the value of the fields property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the fields property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getFields().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getFields() {
		// The list is created lazily so that callers can add field names without a null check.
		if (fields == null) {
			fields = new ArrayList<>();
		}
		// This returns the backing list itself. Changes made to it are marshalled with the
		// request.
		return this.fields;
	}

}
