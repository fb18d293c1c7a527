package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl package.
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CreateUser }
     */
    public CreateUser createCreateUser() {
        // Every factory method here returns a fresh instance with all fields unset; no defaults or
        // shared state are involved.
        return new CreateUser();
    }

    /**
     * Create an instance of {@link GetUsers }
     */
    public GetUsers createGetUsers() {
        // The instance has no content; the operation takes no parameters, so the element is sent
        // empty.
        return new GetUsers();
    }

    /**
     * Create an instance of {@link GetUserResponse }
     */
    public GetUserResponse createGetUserResponse() {
        // Its return field stays null until set or unmarshalled.
        return new GetUserResponse();
    }

    /**
     * Create an instance of {@link UpdateUser }
     */
    public UpdateUser createUpdateUser() {
        // The in0 field starts null and must be set before sending, since the schema requires it.
        return new UpdateUser();
    }

    /**
     * Create an instance of {@link GetUserByUri }
     */
    public GetUserByUri createGetUserByUri() {
        // The userURI field starts null and must be filled before the request is marshalled.
        return new GetUserByUri();
    }

    /**
     * Create an instance of {@link GetRootProjectGroup }
     */
    public GetRootProjectGroup createGetRootProjectGroup() {
        // Each call returns a new object, so instances can be used per request without sharing.
        return new GetRootProjectGroup();
    }

    /**
     * Create an instance of {@link GetUser }
     */
    public GetUser createGetUser() {
        // Fields start unset, so the caller supplies every parameter.
        return new GetUser();
    }

    /**
     * Create an instance of {@link GetProjectResponse }
     */
    public GetProjectResponse createGetProjectResponse() {
        // Fields start unset until unmarshalling fills them.
        return new GetProjectResponse();
    }

    /**
     * Create an instance of {@link GetProjectUsers }
     */
    public GetProjectUsers createGetProjectUsers() {
        // New instance each call, fields unset.
        return new GetProjectUsers();
    }

    /**
     * Create an instance of {@link GetRootProjectGroupResponse }
     */
    public GetRootProjectGroupResponse createGetRootProjectGroupResponse() {
        // Fields start unset.
        return new GetRootProjectGroupResponse();
    }

    /**
     * Create an instance of {@link GetContainedProjectsResponse }
     */
    public GetContainedProjectsResponse createGetContainedProjectsResponse() {
        // Fields start unset.
        return new GetContainedProjectsResponse();
    }

    /**
     * Create an instance of {@link GetProjectByURIResponse }
     */
    public GetProjectByURIResponse createGetProjectByURIResponse() {
        // Fields start unset.
        return new GetProjectByURIResponse();
    }

    /**
     * Create an instance of {@link GetUserAvatarURL }
     */
    public GetUserAvatarURL createGetUserAvatarURL() {
        // Fields start unset.
        return new GetUserAvatarURL();
    }

    /**
     * Create an instance of {@link GetProjectAtLocation }
     */
    public GetProjectAtLocation createGetProjectAtLocation() {
        // Fields start unset.
        return new GetProjectAtLocation();
    }

    /**
     * Create an instance of {@link CreateUserResponse }
     */
    public CreateUserResponse createCreateUserResponse() {
        // Fields start unset.
        return new CreateUserResponse();
    }

    /**
     * Create an instance of {@link GetProjectUsersResponse }
     */
    public GetProjectUsersResponse createGetProjectUsersResponse() {
        // Fields start unset.
        return new GetProjectUsersResponse();
    }

    /**
     * Create an instance of {@link UpdateUserResponse }
     */
    public UpdateUserResponse createUpdateUserResponse() {
        // Carries no content; its presence alone signals the update call returned.
        return new UpdateUserResponse();
    }

    /**
     * Create an instance of {@link GetProjectAtLocationResponse }
     */
    public GetProjectAtLocationResponse createGetProjectAtLocationResponse() {
        // Fields start unset.
        return new GetProjectAtLocationResponse();
    }

    /**
     * Create an instance of {@link GetProjectByURI }
     */
    public GetProjectByURI createGetProjectByURI() {
        // Fields start unset.
        return new GetProjectByURI();
    }

    /**
     * Create an instance of {@link GetProjectGroup }
     */
    public GetProjectGroup createGetProjectGroup() {
        // Fields start unset.
        return new GetProjectGroup();
    }

    /**
     * Create an instance of {@link GetUserByUriResponse }
     */
    public GetUserByUriResponse createGetUserByUriResponse() {
        // The User field stays null until unmarshalling fills it.
        return new GetUserByUriResponse();
    }

    /**
     * Create an instance of {@link GetProjectGroupAtLocationResponse }
     */
    public GetProjectGroupAtLocationResponse createGetProjectGroupAtLocationResponse() {
        // Fields start unset.
        return new GetProjectGroupAtLocationResponse();
    }

    /**
     * Create an instance of {@link GetDeepContainedProjects }
     */
    public GetDeepContainedProjects createGetDeepContainedProjects() {
        // Fields start unset.
        return new GetDeepContainedProjects();
    }

    /**
     * Create an instance of {@link GetUsersResponse }
     */
    public GetUsersResponse createGetUsersResponse() {
        // Its list is created lazily on first access, not here.
        return new GetUsersResponse();
    }

    /**
     * Create an instance of {@link GetProjectGroupAtLocation }
     */
    public GetProjectGroupAtLocation createGetProjectGroupAtLocation() {
        // Fields start unset.
        return new GetProjectGroupAtLocation();
    }

    /**
     * Create an instance of {@link GetContainedProjects }
     */
    public GetContainedProjects createGetContainedProjects() {
        // Fields start unset.
        return new GetContainedProjects();
    }

    /**
     * Create an instance of {@link GetProjectGroupResponse }
     */
    public GetProjectGroupResponse createGetProjectGroupResponse() {
        // Fields start unset.
        return new GetProjectGroupResponse();
    }

    /**
     * Create an instance of {@link GetProject }
     */
    public GetProject createGetProject() {
        // Fields start unset.
        return new GetProject();
    }

    /**
     * Create an instance of {@link GetContainedGroups }
     */
    public GetContainedGroups createGetContainedGroups() {
        // Fields start unset.
        return new GetContainedGroups();
    }

    /**
     * Create an instance of {@link GetUserAvatarURLResponse }
     */
    public GetUserAvatarURLResponse createGetUserAvatarURLResponse() {
        // The URL string stays null until set or unmarshalled.
        return new GetUserAvatarURLResponse();
    }

    /**
     * Create an instance of {@link GetDeepContainedProjectsResponse }
     */
    public GetDeepContainedProjectsResponse createGetDeepContainedProjectsResponse() {
        // Fields start unset.
        return new GetDeepContainedProjectsResponse();
    }

    /**
     * Create an instance of {@link GetContainedGroupsResponse }
     */
    public GetContainedGroupsResponse createGetContainedGroupsResponse() {
        // Fields start unset.
        return new GetContainedGroupsResponse();
    }

}
