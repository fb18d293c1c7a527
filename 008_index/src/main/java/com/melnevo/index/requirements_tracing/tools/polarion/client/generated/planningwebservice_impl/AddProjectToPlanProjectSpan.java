package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="projectId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uri", "projectId"})
@XmlRootElement(name = "addProjectToPlanProjectSpan")
public class AddProjectToPlanProjectSpan {

  // Required by the schema; a null uri is not rejected here and is just omitted from the
  // marshalled request.
  @XmlElement(required = true)

  protected String uri;
  // Required as well; propOrder puts projectId after uri in the XML, and changing that order would
  // break the sequence the schema expects.
  @XmlElement(required = true)

  protected String projectId;

  /**
   * Gets the value of the uri property.
   *
   * @return possible object is {@link String }
   */
  public String getUri() {
    return uri;
  }

  /**
   * Sets the value of the uri property.
   *
   * @param value allowed object is {@link String }
   */
  public void setUri(String value) {
    this.uri = value;
  }

  /**
   * Gets the value of the projectId property.
   *
   * @return possible object is {@link String }
   */
  public String getProjectId() {
    return projectId;
  }

  /**
   * Sets the value of the projectId property.
   *
   * @param value allowed object is {@link String }
   */
  public void setProjectId(String value) {
    // No validation; a null or empty projectId goes through unchanged.
    this.projectId = value;
  }

}
