package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the generated package.
 * 
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs a public no-argument constructor on the registry class to create the factory
     * reflectively.
     */
    public ObjectFactory() {
    }

    public Plan createPlan() {
        return new Plan();
    }

    public PlanStatistics createPlanStatistics() {
        return new PlanStatistics();
    }

    /**
     * Each factory method returns a fresh instance with every field unset, which for object fields
     * means null.
     */
    public PlanRecord createPlanRecord() {
        return new PlanRecord();
    }

    public ArrayOfPlanRecord createArrayOfPlanRecord() {
        return new ArrayOfPlanRecord();
    }

}
