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
 *         &lt;element name="createPlanTemplateReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"createPlanTemplateReturn"})
@XmlRootElement(name = "createPlanTemplateResponse")
public class CreatePlanTemplateResponse {

  // Holds the string returned from createPlanTemplate; it is required by the schema but not
  // enforced at unmarshal time unless validation is on.
  @XmlElement(required = true)

  protected String createPlanTemplateReturn;

  /**
   * Gets the value of the createPlanTemplateReturn property.
   *
   * @return possible object is {@link String }
   */
  public String getCreatePlanTemplateReturn() {
    // Callers should be ready for null, since JAXB does not fill in required elements that are
    // missing.
    return createPlanTemplateReturn;
  }

  /**
   * Sets the value of the createPlanTemplateReturn property.
   *
   * @param value allowed object is {@link String }
   */
  public void setCreatePlanTemplateReturn(String value) {
    this.createPlanTemplateReturn = value;
  }

}
