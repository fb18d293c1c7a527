package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for this package.
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ProductLicense }
	 * 
	 */
	public ProductLicense createProductLicense() {
		// JAXB finds this factory through the XmlRegistry annotation, so the method name and
		// return type must keep matching the schema type.
		return new ProductLicense();
	}

	/**
	 * Create an instance of {@link LicenseInfo }
	 * 
	 */
	public LicenseInfo createLicenseInfo() {
		// Keep in step with the LicenseInfo schema type; removing this method can stop JAXB from
		// binding LicenseInfo through this registry.
		return new LicenseInfo();
	}

}
