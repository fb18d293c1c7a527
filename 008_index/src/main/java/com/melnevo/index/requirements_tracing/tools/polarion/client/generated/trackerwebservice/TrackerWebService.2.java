package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * Web service operations of the Polarion tracker, which read, add, change and remove
 * modules, work items, wiki pages and their links.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({ com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class, ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class })
public interface TrackerWebService {


    /**
     * returns value of a textual field
     *
     * @param projectId      - sample value: "elibrary"
     * @param type           - sample value: "name:Type"
     * @param language       - sample value: "xx_XX"
     */
    @WebMethod
    @WebResult(name = "getLocalizedWorkItemDescriptionFieldReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getLocalizedWorkItemDescriptionField", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemDescriptionField")
    @ResponseWrapper(localName = "getLocalizedWorkItemDescriptionFieldResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemDescriptionFieldResponse")
    public String getLocalizedWorkItemDescriptionField(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String language,
            @WebParam(name = "type", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId type);

    /**
     * Returns a module by its location and with desired fields
     *
     * @param projectId      - The projectId context - sample value: "elibrary"
     * @param location       - the location of the module
     * @param fields         - The list of desired fields to return (leave empty for everything)
     */
    @WebMethod
    @WebResult(name = "getModuleByLocationWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleByLocationWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByLocationWithFields")
    @ResponseWrapper(localName = "getModuleByLocationWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByLocationWithFieldsResponse")
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByLocationWithFields(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String location,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * Adds a user as approvee of a work item
     *
     * @param workitemURI     - The WorkItem URI
     * @param approveeId      - the id of the user
     */
    @WebMethod
    @RequestWrapper(localName = "addApprovee", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddApprovee")
    @ResponseWrapper(localName = "addApproveeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddApproveeResponse")
    public void addApprovee(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "approveeId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String approveeId);

    /**
     * Returns the module URIs matching the given query
     *
     * @param query          - the query
     * @param sort           - the sort criterion
     * @param resultsLimit   - the maximum number of results
     */
    @WebMethod
    @WebResult(name = "queryModuleUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModuleUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUris")
    @ResponseWrapper(localName = "queryModuleUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisResponse")
    public List<String> queryModuleUris(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit);

    /**
     * Returns the defined custom field types for given project and type
     *
     * @param projectID      - The projectId context - sample value: "elibrary"
     * @param typeID         - The extended work item type: (work_item_type) - sample value: "name:Requirement"
     */
    @WebMethod
    @WebResult(name = "getDefinedCustomFieldTypesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDefinedCustomFieldTypes", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldTypes")
    @ResponseWrapper(localName = "getDefinedCustomFieldTypesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldTypesResponse")
    public List<CustomFieldType> getDefinedCustomFieldTypes(
            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectID,
            @WebParam(name = "typeID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String typeID);

    /**
     * Returns a module by its uri with desired fields
     *
     * @param uri            - the object uri
     * @param fields         - The list of desired fields to return (leave empty for everything)
     */
    @WebMethod
    @WebResult(name = "getModuleByUriWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleByUriWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByUriWithFields")
    @ResponseWrapper(localName = "getModuleByUriWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByUriWithFieldsResponse")
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByUriWithFields(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * returns the initial workflowAction for given project and work-item type
     *
     * @param projectId      - sample value: "elibrary"
     * @param wiType         - the work item type - sample value: "name:Requirement"
     */
    @WebMethod
    @WebResult(name = "getInitialWorkflowActionForProjectAndTypeReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getInitialWorkflowActionForProjectAndType", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetInitialWorkflowActionForProjectAndType")
    @ResponseWrapper(localName = "getInitialWorkflowActionForProjectAndTypeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetInitialWorkflowActionForProjectAndTypeResponse")
    public WorkflowAction getInitialWorkflowActionForProjectAndType(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "wiType", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId wiType);

    /**
     * Removes Hyperlink from workItem
     *
     * @param workitemURI    - The WorkItem URI
     * @param url            - The link address
     */
    @WebMethod
    @WebResult(name = "removeHyperlinkReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removeHyperlink", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveHyperlink")
    @ResponseWrapper(localName = "removeHyperlinkResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveHyperlinkResponse")
    public boolean removeHyperlink(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "url", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String url);

    /**
     * Retrieves the list of workItems in given document
     *
     * @param moduleURI - The Module URI
     * @param parentWorkItemURI     - the URI of the parent workItem
     * @param deep           - whether nested work items are included
     * @param fields         - the list of fields
     */
    @WebMethod
    @WebResult(name = "getModuleWorkItemsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleWorkItems", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleWorkItems")
    @ResponseWrapper(localName = "getModuleWorkItemsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleWorkItemsResponse")
    public List<WorkItem> getModuleWorkItems(
            @WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String moduleURI,
            @WebParam(name = "parentWorkItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String parentWorkItemURI,
            @WebParam(name = "deep", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean deep,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * Returns the modules in given baseline revision matching the given SQL
     *
     * @param sqlQuery         - SQL query
     * @param baselineRevision - baseline's revision
     * @param fields           - the list of fields
     */
    @WebMethod
    @WebResult(name = "queryModulesInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModulesInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesInBaselineBySQL")
    @ResponseWrapper(localName = "queryModulesInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesInBaselineBySQLResponse")
    public List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModulesInBaselineBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * Deletes module
     *
     * @param moduleURI - The Module URI
     */
    @WebMethod
    @RequestWrapper(localName = "deleteModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteModule")
    @ResponseWrapper(localName = "deleteModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteModuleResponse")
    public void deleteModule(
            @WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String moduleURI);

    /**
     * Returns Folder for given object URI.
     *
     * @param objectURI      - URI of an object residing in a Folder
     */
    @WebMethod
    @WebResult(name = "getFolderForURIReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getFolderForURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolderForURI")
    @ResponseWrapper(localName = "getFolderForURIResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolderForURIResponse")
    public Folder getFolderForURI(
            @WebParam(name = "objectURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String objectURI);

    /**
     * Removes Revision from workItem
     *
     * @param workitemURI    - The WorkItem URI
     * @param revisionId     - The revision code
     */
    @WebMethod
    @WebResult(name = "removeLinkedRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removeLinkedRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveLinkedRevision")
    @ResponseWrapper(localName = "removeLinkedRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveLinkedRevisionResponse")
    public boolean removeLinkedRevision(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "revisionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String revisionId);

    /**
     * Returns a list of wiki page URIs in specified project and space
     *
     * @param projectId      - the project id - sample value: "testProject"
     * @param spaceId        - the space id - sample value: "eLibrary"
     */
    @WebMethod
    @WebResult(name = "getWikiPageUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPageUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageUris")
    @ResponseWrapper(localName = "getWikiPageUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageUrisResponse")
    public List<String> getWikiPageUris(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "spaceId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String spaceId);

    /**
     * Returns a list of wiki pages in specified project and space
     *
     * @param projectId      - the project id - sample value: "testProject"
     * @param spaceId        - the space id - sample value: "eLibrary"
     * @param fields         - The list of desired fields to return (leave empty for everything)
     */
    @WebMethod
    @WebResult(name = "getWikiPagesWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPagesWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPagesWithFields")
    @ResponseWrapper(localName = "getWikiPagesWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPagesWithFieldsResponse")
    public List<WikiPage> getWikiPagesWithFields(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "spaceId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String spaceId,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * Returns the revisions for the given argument
     *
     * @param in0            - the object to get the revisions of
     */
    @WebMethod
    @WebResult(name = "getRevisionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getRevisions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevisions")
    @ResponseWrapper(localName = "getRevisionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevisionsResponse")
    public List<String> getRevisions(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String in0);

    /**
     * Set the given Tags of a comment
     *
     * @param in0            - the comment to tag
     * @param in1            - The list of the EnumOptionId representing the tags
     */
    @WebMethod
    @RequestWrapper(localName = "setCommentTags", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetCommentTags")
    @ResponseWrapper(localName = "setCommentTagsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetCommentTagsResponse")
    public void setCommentTags(
            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<EnumOptionId> in1);

    /**
     * Returns all the modules URIs in given baseline revision matching the given SQL
     *
     * @param sqlQuery         - SQL query
     * @param baselineRevision - baseline's revision
     */
    @WebMethod
    @WebResult(name = "queryModuleUrisInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModuleUrisInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisInBaselineBySQL")
    @ResponseWrapper(localName = "queryModuleUrisInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisInBaselineBySQLResponse")
    public List<String> queryModuleUrisInBaselineBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision);

    /**
     * Removes LinkedItem from workItem
     *
     * @param workitemURI    - The WorkItem URI
     * @param linkedItemURI  - The URI of linked item
     * @param role           - The role of linked item
     */
    @WebMethod
    @WebResult(name = "removeLinkedItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removeLinkedItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveLinkedItem")
    @ResponseWrapper(localName = "removeLinkedItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveLinkedItemResponse")
    public boolean removeLinkedItem(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "linkedItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String linkedItemURI,
            @WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId role);
}
