package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Order on the wire is moduleURI then revision.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "moduleURI",
    "revision"
})
@XmlRootElement(name = "updateDerivedModule")
public class UpdateDerivedModule {

    @XmlElement(required = true)
    protected String moduleURI;
    // The revision is passed as a string, unparsed; its format is not checked here.
    @XmlElement(required = true)
    protected String revision;

    /**
     * Gets the value of the moduleURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getModuleURI() {
        return moduleURI;
    }

    /**
     * Sets the value of the moduleURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setModuleURI(String value) {
        this.moduleURI = value;
    }

    /**
     * Gets the value of the revision property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets the value of the revision property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRevision(String value) {
        this.revision = value;
    }

}
