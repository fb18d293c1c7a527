// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;

/** A document. */
public class Module {

	private String id;

	private String title;

	private String moduleFolder;

	private Text homePageContent;

	/** Creates an empty bean, filled through its setters. */
	public Module() {
		// filled through the setters
	}

	/** Returns the document ID. */
	public String getId() {
		return id;
	}

	/** Sets the document ID. */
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

	/** Returns the space of the document. */
	public String getModuleFolder() {
		return moduleFolder;
	}

	/** Sets the space of the document. */
	public void setModuleFolder(String moduleFolder) {
		this.moduleFolder = moduleFolder;
	}

	/** Returns the content of the document. */
	public Text getHomePageContent() {
		return homePageContent;
	}

	/** Sets the content of the document. */
	public void setHomePageContent(Text homePageContent) {
		this.homePageContent = homePageContent;
	}
}
