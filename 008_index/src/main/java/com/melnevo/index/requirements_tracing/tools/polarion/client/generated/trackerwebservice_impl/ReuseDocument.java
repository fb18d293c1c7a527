/*
 * Holds the request for reusing a document. It names the source by URI and describes the target by
 * project id, location, name and title, plus a title-update flag, a link role and a list of
 * derived field names. The binding layer writes all eight as child elements of reuseDocument in
 * propOrder sequence.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sourceURI", "targetProjectId", "targetLocation", "targetName", "targetTitle",
		"updateTitleInDocument", "linkRole", "derivedFields" })
@XmlRootElement(name = "reuseDocument")
public class ReuseDocument {

	@XmlElement(required = true)
	protected String sourceURI;
	@XmlElement(required = true)
	protected String targetProjectId;
	@XmlElement(required = true)
	protected String targetLocation;
	@XmlElement(required = true)
	protected String targetName;
	@XmlElement(required = true)
	protected String targetTitle;
	// This is a primitive boolean, so it defaults to false when not set. It is the only element
	// not marked required, though as a primitive it is still always written.
	protected boolean updateTitleInDocument;
	// The link role is a structured EnumOptionId value, unlike the plain-string target settings
	// above it.
	@XmlElement(required = true)
	protected EnumOptionId linkRole;
	@XmlElement(required = true)
	protected List<String> derivedFields;

	public String getSourceURI() {
		return sourceURI;
	}

	public void setSourceURI(String value) {
		this.sourceURI = value;
	}

	public String getTargetProjectId() {
		return targetProjectId;
	}

	public void setTargetProjectId(String value) {
		this.targetProjectId = value;
	}

	public String getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(String value) {
		this.targetLocation = value;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String value) {
		this.targetName = value;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public void setTargetTitle(String value) {
		this.targetTitle = value;
	}

	public boolean isUpdateTitleInDocument() {
		return updateTitleInDocument;
	}

	public void setUpdateTitleInDocument(boolean value) {
		this.updateTitleInDocument = value;
	}

	public EnumOptionId getLinkRole() {
		return linkRole;
	}

	public void setLinkRole(EnumOptionId value) {
		this.linkRole = value;
	}

	// Creates the list on first use and returns the stored instance with no setter, so callers add
	// field names to the returned list. An empty list produces no derivedFields elements at all.
	public List<String> getDerivedFields() {
		if (derivedFields == null) {
			derivedFields = new ArrayList<String>();
		}
		return this.derivedFields;
	}

}
