package com.melnevo.index.resource.utils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type Melnevo detected for a resource.
 */
@ExportToTypeScript
public enum EResourceType {
	/** Melnevo couldn't determine a type for the resource */
	UNKNOWN,

	/** The resource is a file, e.g. a Java class */
	FILE,

	/**
	 * The resource is a container, e.g. a directory, but could also be a more
	 * specific type such as a module.
	 */
	CONTAINER
}
