package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ArrayOfUser;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfSubterraURI;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A Polarion work item with the fields that were requested from the tracker service; fields not requested stay
 * {@code null}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkItem", propOrder = { "assignee", "author", "categories", "created", "customFields",
		"description", "id", "linkedWorkItems", "linkedWorkItemsDerived", "moduleURI", "plannedInURIs", "resolution",
		"severity", "status", "title", "type", "updated" })
public class WorkItem {

	protected ArrayOfUser assignee;
	protected User author;
	protected ArrayOfCategory categories;
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar created;
	protected ArrayOfCustom customFields;
	protected Text description;
	protected String id;
	protected ArrayOfLinkedWorkItem linkedWorkItems;
	protected ArrayOfLinkedWorkItem linkedWorkItemsDerived;
	protected String moduleURI;
	protected ArrayOfSubterraURI plannedInURIs;
	protected EnumOptionId resolution;
	protected EnumOptionId severity;
	protected EnumOptionId status;
	protected String title;
	protected EnumOptionId type;
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar updated;
	@XmlAttribute(name = "uri")
	protected String uri;

	/** Gets the {@code assignee} property. */
	public ArrayOfUser getAssignee() {
		return assignee;
	}

	/** Gets the {@code author} property. */
	public User getAuthor() {
		return author;
	}

	/** Gets the {@code categories} property. */
	public ArrayOfCategory getCategories() {
		return categories;
	}

	/** Gets the {@code created} property. */
	public XMLGregorianCalendar getCreated() {
		return created;
	}

	/** Gets the {@code customFields} property. */
	public ArrayOfCustom getCustomFields() {
		return customFields;
	}

	/** Gets the {@code description} property. */
	public Text getDescription() {
		return description;
	}

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

	/** Gets the {@code linkedWorkItems} property. */
	public ArrayOfLinkedWorkItem getLinkedWorkItems() {
		return linkedWorkItems;
	}

	/** Gets the {@code linkedWorkItemsDerived} property. */
	public ArrayOfLinkedWorkItem getLinkedWorkItemsDerived() {
		return linkedWorkItemsDerived;
	}

	/** Gets the {@code moduleURI} property. */
	public String getModuleURI() {
		return moduleURI;
	}

	/** Gets the {@code plannedInURIs} property. */
	public ArrayOfSubterraURI getPlannedInURIs() {
		return plannedInURIs;
	}

	/** Gets the {@code resolution} property. */
	public EnumOptionId getResolution() {
		return resolution;
	}

	/** Gets the {@code severity} property. */
	public EnumOptionId getSeverity() {
		return severity;
	}

	/** Gets the {@code status} property. */
	public EnumOptionId getStatus() {
		return status;
	}

	/** Gets the {@code title} property. */
	public String getTitle() {
		return title;
	}

	/** Gets the {@code type} property. */
	public EnumOptionId getType() {
		return type;
	}

	/** Gets the {@code updated} property. */
	public XMLGregorianCalendar getUpdated() {
		return updated;
	}

	/** Sets the {@code updated} property. */
	public void setUpdated(XMLGregorianCalendar value) {
		this.updated = value;
	}

	/** Gets the {@code uri} property. */
	public String getUri() {
		return uri;
	}

}
