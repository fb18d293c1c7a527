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
 *         &lt;element name="createPlanReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"createPlanReturn"})
@XmlRootElement(name = "createPlanResponse")
public class CreatePlanResponse {

  // Holds the single string the service returns from createPlan; it stays null if the response
  // lacks the element.
  @XmlElement(required = true)

  protected String createPlanReturn;

  /**
   * Gets the value of the createPlanReturn property.
   *
   * @return possible object is {@link String }
   */
  public String getCreatePlanReturn() {
    // May return null when the response is unmarshalled without schema validation and the element
    // is missing.
    return createPlanReturn;
  }

  /**
   * Sets the value of the createPlanReturn property.
   *
   * @param value allowed object is {@link String }
   */
  public void setCreatePlanReturn(String value) {
    this.createPlanReturn = value;
  }

}
