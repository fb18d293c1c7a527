package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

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
 *         &lt;element name="getPlanWikiContentReturn" type="Text"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getPlanWikiContentReturn"})
@XmlRootElement(name = "getPlanWikiContentResponse")
public class GetPlanWikiContentResponse {

  // The wiki content comes back as a Text object rather than a plain string, so its format and
  // value are read through that type.
  @XmlElement(required = true)

  protected Text getPlanWikiContentReturn;

  /**
   * Gets the value of the getPlanWikiContentReturn property.
   *
   * @return possible object is {@link Text }
   */
  public Text getGetPlanWikiContentReturn() {
    // May be null when the response does not include getPlanWikiContentReturn.
    return getPlanWikiContentReturn;
  }

  /**
   * Sets the value of the getPlanWikiContentReturn property.
   *
   * @param value allowed object is {@link Text }
   */
  public void setGetPlanWikiContentReturn(Text value) {
    this.getPlanWikiContentReturn = value;
  }

}
