package com.melnevo.index.architecture.format;

import java.net.URL;

/**
 * Holds the schema location and namespace used for architecture definition files; the schema is
 * looked up as a resource next to this class.
 */
public class ArchitectureFormats {

	/** The file name for the schema for architecture definitions. */
	private static final String ARCHITECTURE_DEFINITION_SCHEMA_NAME = "architecture.xsd";

	/**
	 * The namespace for the root tag of architecture definitions (see schema, above).
	 */
	public static final String ARCHITECTURE_XML_NAMESPACE = "http://solmerio.cs.tum.edu/ns/architecture";

	/**
	 * Returns the URL to the schema definition.
	 */
	public static URL getArchitectureDefinitionSchema() {
		// The name is relative, so the schema must sit in this class's package; getResource
		// returns null if it is absent.
		return ArchitectureFormats.class.getResource(ARCHITECTURE_DEFINITION_SCHEMA_NAME);
	}
}
