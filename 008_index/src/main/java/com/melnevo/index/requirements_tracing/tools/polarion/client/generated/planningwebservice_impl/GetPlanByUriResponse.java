package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;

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
 *         &lt;element name="getPlanByUriReturn" type="Plan"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getPlanByUriReturn"})
@XmlRootElement(name = "getPlanByUriResponse")
public class GetPlanByUriResponse {

  // Holds the Plan returned by getPlanByUri; it stays null when the response lacks the element.
  @XmlElement(required = true)

  protected Plan getPlanByUriReturn;

  /**
   * Gets the value of the getPlanByUriReturn property.
   *
   * @return possible object is {@link Plan }
   */
  public Plan getGetPlanByUriReturn() {
    // Callers should check for null, since a missing required element is not filled in by JAXB.
    return getPlanByUriReturn;
  }

  /**
   * Sets the value of the getPlanByUriReturn property.
   *
   * @param value allowed object is {@link Plan }
   */
  public void setGetPlanByUriReturn(Plan value) {
    this.getPlanByUriReturn = value;
  }

}
