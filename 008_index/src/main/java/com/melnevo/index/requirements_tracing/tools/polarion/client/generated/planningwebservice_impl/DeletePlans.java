package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="in1" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"in0", "in1"})
@XmlRootElement(name = "deletePlans")
public class DeletePlans {

  // Required by the schema but not checked here; a null in0 is left out of the marshalled request.
  @XmlElement(required = true)

  protected String in0;
  // One or more in1 values are expected; each list entry becomes its own in1 element, in list
  // order.
  @XmlElement(required = true)

  protected List<String> in1;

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
   * <p>
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the in1 property.
   * <p>
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getIn1().add(newItem);
   * </pre>
   * <p>
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link String }
   */
  public List<String> getIn1() {
    // Lazily created so callers always get a live list; JAXB reuses this same list when
    // unmarshalling.
    if (in1 == null) {
      in1 = new ArrayList<String>();
    }
    // The list is returned itself, not a copy, so changes made by the caller are sent with the
    // request.
    return this.in1;
  }

}
