package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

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
 *         &lt;element name="workItemType" type="EnumOptionId"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uri", "workItemType"})
@XmlRootElement(name = "removePlanAllowedType")
public class RemovePlanAllowedType {

  // Required by the schema but not enforced when marshalling; the caller must set uri.
  @XmlElement(required = true)

  protected String uri;
  // Required; it uses the same EnumOptionId type as AddPlanAllowedType.
  @XmlElement(required = true)

  protected EnumOptionId workItemType;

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
   * Gets the value of the workItemType property.
   *
   * @return possible object is {@link EnumOptionId }
   */
  public EnumOptionId getWorkItemType() {
    return workItemType;
  }

  /**
   * Sets the value of the workItemType property.
   *
   * @param value allowed object is {@link EnumOptionId }
   */
  public void setWorkItemType(EnumOptionId value) {
    // No check is made; a null value drops the element from the request.
    this.workItemType = value;
  }

}
