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
 *         &lt;element name="in0" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="in1" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"in0", "in1"})
@XmlRootElement(name = "getPlanById")
public class GetPlanById {

  // Both in0 and in1 are single required strings here, unlike the list in1 in DeletePlans, so only
  // one in1 value can be sent.
  @XmlElement(required = true)

  protected String in0;
  // Required; propOrder fixes in1 after in0 in the XML, and reordering the fields would not change
  // that.
  @XmlElement(required = true)

  protected String in1;

  /**
   * Gets the value of the in0 property.
   *
   * @return possible object is {@link String }
   */
  public String getIn0() {
    return in0;
  }

  /**
   * Sets the value of the in0 property.
   *
   * @param value allowed object is {@link String }
   */
  public void setIn0(String value) {
    this.in0 = value;
  }

  /**
   * Gets the value of the in1 property.
   *
   * @return possible object is {@link String }
   */
  public String getIn1() {
    return in1;
  }

  /**
   * Sets the value of the in1 property.
   *
   * @param value allowed object is {@link String }
   */
  public void setIn1(String value) {
    // No validation; a null in1 is simply omitted when marshalling.
    this.in1 = value;
  }

}
