package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfTns3FieldDiff;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One change of a work item in its history: the revision, its author and time, and the field differences.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Change", propOrder = { "creation", "date", "diffs", "revision", "user" })
public class Change {

	protected boolean creation;
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar date;
	protected ArrayOfTns3FieldDiff diffs;
	protected String revision;
	protected String user;

	/** Gets the {@code creation} property. */
	public boolean isCreation() {
		return creation;
	}

	/** Gets the {@code date} property. */
	public XMLGregorianCalendar getDate() {
		return date;
	}

	/** Gets the {@code diffs} property. */
	public ArrayOfTns3FieldDiff getDiffs() {
		return diffs;
	}

	/** Gets the {@code revision} property. */
	public String getRevision() {
		return revision;
	}

	/** Gets the {@code user} property. */
	public String getUser() {
		return user;
	}

}
