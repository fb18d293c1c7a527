package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PriorityOpt complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="PriorityOpt"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://ws.polarion.com/TrackerWebService-impl/types}EnumOption"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="float" type="{http://www.w3.org/2001/XMLSchema}float"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PriorityOpt", propOrder = { "_float" })
public class PriorityOpt extends EnumOption {

	// The Java field is named _float because float is a reserved word, and the annotation maps it
	// back to the element name float.
	@XmlElement(name = "float")
	protected float _float;

	/**
	 * Gets the value of the float property.
	 */
	public float getFloat() {
		// The field is a primitive, so an absent element gives 0.0f rather than null.
		return _float;
	}

	/**
	 * Sets the value of the float property.
	 */
	public void setFloat(float value) {
		this._float = value;
	}

}
