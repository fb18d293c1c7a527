package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A Polarion document (module) with the fields that were requested from the tracker service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Module", propOrder = { "homePageContent", "id", "moduleFolder", "title" })
public class Module {

	protected Text homePageContent;
	protected String id;
	protected String moduleFolder;
	protected String title;

	/** Gets the {@code homePageContent} property. */
	public Text getHomePageContent() {
		return homePageContent;
	}

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

	/** Gets the {@code moduleFolder} property. */
	public String getModuleFolder() {
		return moduleFolder;
	}

	/** Gets the {@code title} property. */
	public String getTitle() {
		return title;
	}

}
