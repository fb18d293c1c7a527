/*
 * Registers a factory with JAXB that creates empty ArrayOfTns3LicenseInfo instances, so the
 * binding context can find that class through this registry.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public ArrayOfTns3LicenseInfo createArrayOfTns3LicenseInfo() {
        return new ArrayOfTns3LicenseInfo();
    }

}
