package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfSubterraURI;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfstring;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProjectGroup complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ProjectGroup">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="groupURIs" type="{http://ws.polarion.com/types}ArrayOfSubterraURI" minOccurs="0"/>
 *         &lt;element name="location" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parentURI" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="projectIDs" type="{http://ws.polarion.com/types}ArrayOfstring" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="uri" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="unresolvable" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectGroup", propOrder = {
        "groupURIs",
        "location",
        "name",
        "parentURI",
        "projectIDs"
})
public class ProjectGroup {

    // Unannotated fields still bind as elements because of FIELD access, and the element names are
    // taken from these field names.
    protected ArrayOfSubterraURI groupURIs;
    // Every element here is optional, so null means the element was absent and is left out when
    // marshalled.
    protected String location;
    // Like the others, this may be null after unmarshalling.
    protected String name;
    // Held as a plain string, unlike groupURIs, which uses the URI array type.
    protected String parentURI;
    // Null when the element is absent; no empty array is created.
    protected ArrayOfstring projectIDs;
    // Bound as an XML attribute rather than a child element, so it is not in propOrder.
    @XmlAttribute(name = "uri")
    protected String uri;
    // Boxed Boolean, so null means the attribute was absent, distinct from false.
    @XmlAttribute(name = "unresolvable")
    protected Boolean unresolvable;

    /**
     * Gets the value of the groupURIs property.
     *
     * @return possible object is
     * {@link ArrayOfSubterraURI }
     */
    public ArrayOfSubterraURI getGroupURIs() {
        // Returns the held object, not a copy; may be null.
        return groupURIs;
    }

    /**
     * Sets the value of the groupURIs property.
     *
     * @param value {@link ArrayOfSubterraURI }
     *              {@link ArrayOfSubterraURI }
     */
    public void setGroupURIs(ArrayOfSubterraURI value) {
        // Null is accepted and drops the element.
        this.groupURIs = value;
    }

    /**
     * Gets the value of the location property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocation() {
        // May return null.
        return location;
    }

    /**
     * Sets the value of the location property.
     *
     * @param value {@link String }
     *              {@link String }
     */
    public void setLocation(String value) {
        // Stored as given.
        this.location = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        // May return null.
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value {@link String }
     *              {@link String }
     */
    public void setName(String value) {
        // Stored as given.
        this.name = value;
    }

    /**
     * Gets the value of the parentURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getParentURI() {
        // May return null.
        return parentURI;
    }

    /**
     * Sets the value of the parentURI property.
     *
     * @param value {@link String }
     *              {@link String }
     */
    public void setParentURI(String value) {
        // Stored as given.
        this.parentURI = value;
    }

    /**
     * Gets the value of the projectIDs property.
     *
     * @return possible object is
     * {@link ArrayOfstring }
     */
    public ArrayOfstring getProjectIDs() {
        // May return null; there is no lazy creation here.
        return projectIDs;
    }

    /**
     * Sets the value of the projectIDs property.
     *
     * @param value {@link ArrayOfstring }
     *              {@link ArrayOfstring }
     */
    public void setProjectIDs(ArrayOfstring value) {
        // Null is accepted and drops the element.
        this.projectIDs = value;
    }

    /**
     * Gets the value of the uri property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUri() {
        // May return null when the attribute is absent.
        return uri;
    }

    /**
     * Sets the value of the uri property.
     *
     * @param value {@link String }
     *              {@link String }
     */
    public void setUri(String value) {
        // Null omits the attribute on marshal.
        this.uri = value;
    }

    /**
     * Gets the value of the unresolvable property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isUnresolvable() {
        // Named with "is" but returns a boxed Boolean, so callers unboxing it get a
        // NullPointerException when the attribute was absent.
        return unresolvable;
    }

    /**
     * Sets the value of the unresolvable property.
     *
     * @param value {@link Boolean }
     *              {@link Boolean }
     */
    public void setUnresolvable(Boolean value) {
        // Null leaves the attribute out rather than writing false.
        this.unresolvable = value;
    }

}
