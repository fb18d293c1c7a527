/*
 * Declares the Jakarta XML Web Services endpoint interface for a remote SOAP service that reads
 * projects, project groups and users, and that can create or update a user. Each method is one
 * wrapped document/literal operation. The runtime copies the arguments into the class named by
 * @RequestWrapper, sends it as the element given by localName, and reads the element named by
 * @WebResult back out of the @ResponseWrapper class. A caller never implements this interface. It
 * gets a proxy from ProjectWebServiceService.getProjectWebService, and every method call on that
 * proxy becomes one request and response. The interface holds no state, so no call order is
 * needed.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.ObjectFactory;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.Project;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ProjectGroup;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * SOAP client interface of the Polarion project web service.
 */
@WebService(targetNamespace = "http://ws.polarion.com/ProjectWebService", name = "ProjectWebService")
@XmlSeeAlso({
    // Registers the ObjectFactory classes of the three packages with the XML binding context built
    // for this interface. Classes reached only through them, such as the wrapper elements and
    // nested types, then still bind. Removing an entry can make the matching elements fail to
    // marshal or unmarshal.
    ObjectFactory.class,
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class
})
public interface ProjectWebService {


    /**
     * 
     * @param projectID
     * @return
     *     returns Project
     */
    @WebMethod
    @WebResult(name = "getProjectReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProject", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProject")
    @ResponseWrapper(localName = "getProjectResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectResponse")
    public Project getProject(
        @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectID);

    /**
     * 
     * @param projectGroupURI
     * @return
     *     returns ProjectGroup
     */
    @WebMethod
    @WebResult(name = "getProjectGroupReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProjectGroup", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectGroup")
    @ResponseWrapper(localName = "getProjectGroupResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectGroupResponse")
    public ProjectGroup getProjectGroup(
        @WebParam(name = "projectGroupURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectGroupURI);

    /**
     * 
     * @param userId
     * @return
     *     returns User
     */
    @WebMethod
    @WebResult(name = "createUserReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "createUser", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.CreateUser")
    @ResponseWrapper(localName = "createUserResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.CreateUserResponse")
    public User createUser(
        @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String userId);

    /**
     * 
     * @param projectGroupURI
     * @return
     *     returns java.util.List<ProjectGroup>
     */
    @WebMethod
    @WebResult(name = "getContainedGroupsReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getContainedGroups", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetContainedGroups")
    @ResponseWrapper(localName = "getContainedGroupsResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetContainedGroupsResponse")
    public List<ProjectGroup> getContainedGroups(
        @WebParam(name = "projectGroupURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectGroupURI);

    /**
     * 
     * @param location
     * @return
     *     returns ProjectGroup
     */
    @WebMethod
    @WebResult(name = "getProjectGroupAtLocationReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProjectGroupAtLocation", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectGroupAtLocation")
    @ResponseWrapper(localName = "getProjectGroupAtLocationResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectGroupAtLocationResponse")
    public ProjectGroup getProjectGroupAtLocation(
        @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String location);

    /**
     * 
     * @param userURI
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(name = "getUserAvatarURLReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getUserAvatarURL", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUserAvatarURL")
    @ResponseWrapper(localName = "getUserAvatarURLResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUserAvatarURLResponse")
    public String getUserAvatarURL(
        @WebParam(name = "userURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String userURI);

    /**
     * 
     * @return
     *     returns java.util.List<User>
     */
    @WebMethod
    @WebResult(name = "getUsersReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getUsers", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUsers")
    @ResponseWrapper(localName = "getUsersResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUsersResponse")
    public List<User> getUsers();

    /**
     * 
     * @param projectGroupURI
     * @return
     *     returns java.util.List<Project>
     */
    @WebMethod
    @WebResult(name = "getDeepContainedProjectsReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getDeepContainedProjects", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetDeepContainedProjects")
    @ResponseWrapper(localName = "getDeepContainedProjectsResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetDeepContainedProjectsResponse")
    public List<Project> getDeepContainedProjects(
        @WebParam(name = "projectGroupURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectGroupURI);

    /**
     * 
     * @param projectURI
     * @return
     *     returns Project
     */
    @WebMethod
    @WebResult(name = "getProjectByURIReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProjectByURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectByURI")
    @ResponseWrapper(localName = "getProjectByURIResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectByURIResponse")
    public Project getProjectByURI(
        @WebParam(name = "projectURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectURI);

    /**
     * 
     * @param projectGroupURI
     * @return
     *     returns java.util.List<Project>
     */
    @WebMethod
    @WebResult(name = "getContainedProjectsReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getContainedProjects", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetContainedProjects")
    @ResponseWrapper(localName = "getContainedProjectsResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetContainedProjectsResponse")
    public List<Project> getContainedProjects(
        @WebParam(name = "projectGroupURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectGroupURI);

    /**
     * 
     * @return
     *     returns ProjectGroup
     */
    @WebMethod
    @WebResult(name = "getRootProjectGroupReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getRootProjectGroup", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetRootProjectGroup")
    @ResponseWrapper(localName = "getRootProjectGroupResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetRootProjectGroupResponse")
    public ProjectGroup getRootProjectGroup();

    /**
     * 
     * @param user
     */
    @WebMethod
    @RequestWrapper(localName = "updateUser", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.UpdateUser")
    @ResponseWrapper(localName = "updateUserResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.UpdateUserResponse")
    public void updateUser(
        @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        User user);

    /**
     * 
     * @param userID
     * @return
     *     returns User
     */
    @WebMethod
    @WebResult(name = "getUserReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getUser", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUser")
    @ResponseWrapper(localName = "getUserResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUserResponse")
    public User getUser(
        @WebParam(name = "userID", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String userID);

    /**
     * 
     * @param userURI
     * @return
     *     returns User
     */
    @WebMethod
    @WebResult(name = "getUserByUriReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getUserByUri", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUserByUri")
    @ResponseWrapper(localName = "getUserByUriResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetUserByUriResponse")
    public User getUserByUri(
        @WebParam(name = "userURI", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String userURI);

    /**
     * 
     * @param projectID
     * @return
     *     returns java.util.List<User>
     */
    @WebMethod
    @WebResult(name = "getProjectUsersReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProjectUsers", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectUsers")
    @ResponseWrapper(localName = "getProjectUsersResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectUsersResponse")
    public List<User> getProjectUsers(
        @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String projectID);

    /**
     * 
     * @param location
     * @return
     *     returns Project
     */
    @WebMethod
    @WebResult(name = "getProjectAtLocationReturn", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
    @RequestWrapper(localName = "getProjectAtLocation", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectAtLocation")
    @ResponseWrapper(localName = "getProjectAtLocationResponse", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl.GetProjectAtLocationResponse")
    public Project getProjectAtLocation(
        @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/ProjectWebService-impl")
        String location);

}
