package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Registers the classes of the shared Polarion types namespace with JAXB; the service interfaces list it in their
 * {@code @XmlSeeAlso}, and JAXB learns the package's types from the return types of these factory methods.
 */
@XmlRegistry
public class ObjectFactory {

	/** Creates an empty {@link Text}. */
	public Text createText() {
		return new Text();
	}

	/** Creates an empty {@link ArrayOfText}. */
	public ArrayOfText createArrayOfText() {
		return new ArrayOfText();
	}

	/** Creates an empty {@link ArrayOfstring}. */
	public ArrayOfstring createArrayOfstring() {
		return new ArrayOfstring();
	}

	/** Creates an empty {@link ArrayOfSubterraURI}. */
	public ArrayOfSubterraURI createArrayOfSubterraURI() {
		return new ArrayOfSubterraURI();
	}

	/** Creates an empty {@link Properties}. */
	public Properties createProperties() {
		return new Properties();
	}

	/** Creates an empty {@link Property}. */
	public Property createProperty() {
		return new Property();
	}

	/** Creates an empty {@link Revision}. */
	public Revision createRevision() {
		return new Revision();
	}

}
