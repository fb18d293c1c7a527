package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.PlanStatistics;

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
 *         &lt;element name="getPlanStatisticsReturn" type="PlanStatistics"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getPlanStatisticsReturn"})
@XmlRootElement(name = "getPlanStatisticsResponse")
public class GetPlanStatisticsResponse {

  // Holds the PlanStatistics object from the response; it is required by the schema but may be
  // null when unmarshalled without validation.
  @XmlElement(required = true)

  protected PlanStatistics getPlanStatisticsReturn;

  /**
   * Gets the value of the getPlanStatisticsReturn property.
   *
   * @return possible object is {@link PlanStatistics }
   */
  public PlanStatistics getGetPlanStatisticsReturn() {
    // Returns the bound object itself, not a copy.
    return getPlanStatisticsReturn;
  }

  /**
   * Sets the value of the getPlanStatisticsReturn property.
   *
   * @param value allowed object is {@link PlanStatistics }
   */
  public void setGetPlanStatisticsReturn(PlanStatistics value) {
    this.getPlanStatisticsReturn = value;
  }

}
