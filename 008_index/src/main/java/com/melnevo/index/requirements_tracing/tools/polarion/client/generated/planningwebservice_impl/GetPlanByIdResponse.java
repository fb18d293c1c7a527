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
 *         &lt;element name="getPlanByIdReturn" type="Plan"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getPlanByIdReturn"})
@XmlRootElement(name = "getPlanByIdResponse")
public class GetPlanByIdResponse {

  // Holds the Plan bound from the response; it is null if the element is absent and validation is
  // off.
  @XmlElement(required = true)

  protected Plan getPlanByIdReturn;

  /**
   * Gets the value of the getPlanByIdReturn property.
   *
   * @return possible object is {@link Plan }
   */
  public Plan getGetPlanByIdReturn() {
    // Returns the unmarshalled Plan itself, so changes to it affect this response object.
    return getPlanByIdReturn;
  }

  /**
   * Sets the value of the getPlanByIdReturn property.
   *
   * @param value allowed object is {@link Plan }
   */
  public void setGetPlanByIdReturn(Plan value) {
    this.getPlanByIdReturn = value;
  }

}
