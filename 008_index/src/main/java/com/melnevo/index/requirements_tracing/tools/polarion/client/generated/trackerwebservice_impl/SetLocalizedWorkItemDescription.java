package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Element order is uri, language, description as fixed by propOrder; changing it changes the
 * request layout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uri",
    "language",
    "description"
})
@XmlRootElement(name = "setLocalizedWorkItemDescription")
public class SetLocalizedWorkItemDescription {

    // All three fields are schema-required but unchecked here; a null field is simply omitted from
    // the XML.
    @XmlElement(required = true)
    protected String uri;
    @XmlElement(required = true)
    protected String language;
    // Description uses the Text type rather than a plain string, unlike the title variant.
    @XmlElement(required = true)
    protected Text description;

    /**
     * Gets the value of the uri property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUri(String value) {
        this.uri = value;
    }

    /**
     * Gets the value of the language property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLanguage(String value) {
        this.language = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link Text }
     */
    public Text getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link Text }
     */
    public void setDescription(Text value) {
        this.description = value;
    }

}
