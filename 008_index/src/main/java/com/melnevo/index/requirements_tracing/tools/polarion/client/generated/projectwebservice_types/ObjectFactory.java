package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link User }
     */
    public User createUser() {
        // Returns a new User with no fields set.
        return new User();
    }

    /**
     * Create an instance of {@link ArrayOfUser }
     */
    public ArrayOfUser createArrayOfUser() {
        // Returns a new, empty ArrayOfUser.
        return new ArrayOfUser();
    }

    /**
     * Create an instance of {@link Project }
     */
    public Project createProject() {
        // Returns a new Project with no fields set.
        return new Project();
    }

}
