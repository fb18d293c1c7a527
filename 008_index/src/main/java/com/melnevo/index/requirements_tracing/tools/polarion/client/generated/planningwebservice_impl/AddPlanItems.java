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
@XmlRootElement(name = "addPlanItems")
public class AddPlanItems {

  // Required by the schema, but nothing here enforces it; a null in0 is simply left out when
  // marshalling.
  @XmlElement(required = true)

  protected String in0;
  // The schema allows one or more in1 elements; each list entry becomes its own in1 element, in
  // list order, and duplicates are sent as they are.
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
    // Created lazily so callers never get null; JAXB fills this same list when unmarshalling,
    // which is why there is no setter.
    if (in1 == null) {
      in1 = new ArrayList<String>();
    }
    // An empty list marshals to no in1 elements at all, even though the schema expects at least
    // one.
    return this.in1;
  }

}
