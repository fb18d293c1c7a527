/*
 * Serializable Jackson target that holds only the installed_version field and exposes it through a
 * getter.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MetaInfo implements Serializable {

	@JsonProperty("installed_version")
	private String installedVersion;

	public String getInstalledVersion() {
		return installedVersion;
	}
}
