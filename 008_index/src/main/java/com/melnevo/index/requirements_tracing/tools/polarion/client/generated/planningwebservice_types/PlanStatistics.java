package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PlanStatistics complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PlanStatistics">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="done" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="todo" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="numberOfResolved" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="numberOfUnresolved" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="numberOfPlanned" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="planned" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="progress" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="idealProgress" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="doneAsString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="todoAsString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="plannedAsString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="idealProgressAsString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="progressAsString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlanStatistics", propOrder = {
    "done",
    "todo",
    "numberOfResolved",
    "numberOfUnresolved",
    "numberOfPlanned",
    "planned",
    "progress",
    "idealProgress",
    "doneAsString",
    "todoAsString",
    "plannedAsString",
    "idealProgressAsString",
    "progressAsString"
})
public class PlanStatistics {

    // Primitive float fields always marshal a value and default to 0.0 when unset, so a missing
    // element cannot be told apart from a real zero.
    protected float done;
    protected float todo;
    // Required and nillable means the element is always written; a null value is sent as an
    // element marked xsi:nil rather than being left out, so readers must still expect null.
    @XmlElement(required = true, type = Integer.class, nillable = true)
    protected Integer numberOfResolved;
    @XmlElement(required = true, type = Integer.class, nillable = true)
    protected Integer numberOfUnresolved;
    @XmlElement(required = true, type = Integer.class, nillable = true)
    protected Integer numberOfPlanned;
    protected float planned;
    protected float progress;
    protected float idealProgress;
    // Required only affects schema generation and marshalling; a null string here is dropped from
    // the output, not written as nil, because nillable is not set.
    @XmlElement(required = true)
    protected String doneAsString;
    @XmlElement(required = true)
    protected String todoAsString;
    @XmlElement(required = true)
    protected String plannedAsString;
    @XmlElement(required = true)
    protected String idealProgressAsString;
    @XmlElement(required = true)
    protected String progressAsString;

    /**
     * Gets the value of the done property.
     * 
     */
    public float getDone() {
        // This can never be null; an absent element leaves it at 0.0.
        return done;
    }

    /**
     * Sets the value of the done property.
     * 
     */
    public void setDone(float value) {
        this.done = value;
    }

    /**
     * Gets the value of the todo property.
     * 
     */
    public float getTodo() {
        return todo;
    }

    /**
     * Sets the value of the todo property.
     * 
     */
    public void setTodo(float value) {
        this.todo = value;
    }

    /**
     * Gets the value of the numberOfResolved property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfResolved() {
        // Unlike the float getters, this may return null when the server sent a nil element, so
        // unboxing it directly can throw.
        return numberOfResolved;
    }

    /**
     * Sets the value of the numberOfResolved property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfResolved(Integer value) {
        this.numberOfResolved = value;
    }

    /**
     * Gets the value of the numberOfUnresolved property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfUnresolved() {
        return numberOfUnresolved;
    }

    /**
     * Sets the value of the numberOfUnresolved property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfUnresolved(Integer value) {
        this.numberOfUnresolved = value;
    }

    /**
     * Gets the value of the numberOfPlanned property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfPlanned() {
        return numberOfPlanned;
    }

    /**
     * Sets the value of the numberOfPlanned property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfPlanned(Integer value) {
        this.numberOfPlanned = value;
    }

    /**
     * Gets the value of the planned property.
     * 
     */
    public float getPlanned() {
        return planned;
    }

    /**
     * Sets the value of the planned property.
     * 
     */
    public void setPlanned(float value) {
        this.planned = value;
    }

    /**
     * Gets the value of the progress property.
     * 
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Sets the value of the progress property.
     * 
     */
    public void setProgress(float value) {
        this.progress = value;
    }

    /**
     * Gets the value of the idealProgress property.
     * 
     */
    public float getIdealProgress() {
        return idealProgress;
    }

    /**
     * Sets the value of the idealProgress property.
     * 
     */
    public void setIdealProgress(float value) {
        this.idealProgress = value;
    }

    /**
     * Gets the value of the doneAsString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDoneAsString() {
        // These text forms are carried alongside the numeric fields and are not derived from them
        // in this class, so the two may differ.
        return doneAsString;
    }

    /**
     * Sets the value of the doneAsString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDoneAsString(String value) {
        this.doneAsString = value;
    }

    /**
     * Gets the value of the todoAsString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTodoAsString() {
        return todoAsString;
    }

    /**
     * Sets the value of the todoAsString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTodoAsString(String value) {
        this.todoAsString = value;
    }

    /**
     * Gets the value of the plannedAsString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPlannedAsString() {
        return plannedAsString;
    }

    /**
     * Sets the value of the plannedAsString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPlannedAsString(String value) {
        this.plannedAsString = value;
    }

    /**
     * Gets the value of the idealProgressAsString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdealProgressAsString() {
        return idealProgressAsString;
    }

    /**
     * Sets the value of the idealProgressAsString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdealProgressAsString(String value) {
        this.idealProgressAsString = value;
    }

    /**
     * Gets the value of the progressAsString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProgressAsString() {
        return progressAsString;
    }

    /**
     * Sets the value of the progressAsString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProgressAsString(String value) {
        this.progressAsString = value;
    }

}
