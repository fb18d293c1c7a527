// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;

import java.util.Calendar;

/** A work item, with the fields filled that the query asked for. */
public class WorkItem {

	private String uri;

	private String id;

	private String title;

	private EnumOptionId type;

	private EnumOptionId status;

	private EnumOptionId severity;

	private EnumOptionId resolution;

	private User author;

	private User[] assignee;

	private Calendar created;

	private Calendar updated;

	private Text description;

	private Category[] categories;

	private LinkedWorkItem[] linkedWorkItems;

	private LinkedWorkItem[] linkedWorkItemsDerived;

	private Custom[] customFields;

	private String moduleURI;

	private String[] plannedInURIs;

	/** Creates an empty bean, filled through its setters. */
	public WorkItem() {
		// filled through the setters
	}

	/** Returns the URI. */
	public String getUri() {
		return uri;
	}

	/** Sets the URI. */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Sets the ID. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Returns the type. */
	public EnumOptionId getType() {
		return type;
	}

	/** Sets the type. */
	public void setType(EnumOptionId type) {
		this.type = type;
	}

	/** Returns the status. */
	public EnumOptionId getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(EnumOptionId status) {
		this.status = status;
	}

	/** Returns the severity. */
	public EnumOptionId getSeverity() {
		return severity;
	}

	/** Sets the severity. */
	public void setSeverity(EnumOptionId severity) {
		this.severity = severity;
	}

	/** Returns the resolution. */
	public EnumOptionId getResolution() {
		return resolution;
	}

	/** Sets the resolution. */
	public void setResolution(EnumOptionId resolution) {
		this.resolution = resolution;
	}

	/** Returns the author. */
	public User getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(User author) {
		this.author = author;
	}

	/** Returns the assignees. */
	public User[] getAssignee() {
		return assignee;
	}

	/** Sets the assignees. */
	public void setAssignee(User[] assignee) {
		this.assignee = assignee;
	}

	/** Returns the creation time. */
	public Calendar getCreated() {
		return created;
	}

	/** Sets the creation time. */
	public void setCreated(Calendar created) {
		this.created = created;
	}

	/** Returns the time of the last update. */
	public Calendar getUpdated() {
		return updated;
	}

	/** Sets the time of the last update. */
	public void setUpdated(Calendar updated) {
		this.updated = updated;
	}

	/** Returns the description. */
	public Text getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(Text description) {
		this.description = description;
	}

	/** Returns the categories. */
	public Category[] getCategories() {
		return categories;
	}

	/** Sets the categories. */
	public void setCategories(Category[] categories) {
		this.categories = categories;
	}

	/** Returns the links to other work items. */
	public LinkedWorkItem[] getLinkedWorkItems() {
		return linkedWorkItems;
	}

	/** Sets the links to other work items. */
	public void setLinkedWorkItems(LinkedWorkItem[] linkedWorkItems) {
		this.linkedWorkItems = linkedWorkItems;
	}

	/** Returns the links from other work items. */
	public LinkedWorkItem[] getLinkedWorkItemsDerived() {
		return linkedWorkItemsDerived;
	}

	/** Sets the links from other work items. */
	public void setLinkedWorkItemsDerived(LinkedWorkItem[] linkedWorkItemsDerived) {
		this.linkedWorkItemsDerived = linkedWorkItemsDerived;
	}

	/** Returns the custom field values. */
	public Custom[] getCustomFields() {
		return customFields;
	}

	/** Sets the custom field values. */
	public void setCustomFields(Custom[] customFields) {
		this.customFields = customFields;
	}

	/** Returns the URI of the document holding the work item. */
	public String getModuleURI() {
		return moduleURI;
	}

	/** Sets the URI of the document holding the work item. */
	public void setModuleURI(String moduleURI) {
		this.moduleURI = moduleURI;
	}

	/** Returns the URIs of the plans the work item is planned in. */
	public String[] getPlannedInURIs() {
		return plannedInURIs;
	}

	/** Sets the URIs of the plans the work item is planned in. */
	public void setPlannedInURIs(String[] plannedInURIs) {
		this.plannedInURIs = plannedInURIs;
	}
}
