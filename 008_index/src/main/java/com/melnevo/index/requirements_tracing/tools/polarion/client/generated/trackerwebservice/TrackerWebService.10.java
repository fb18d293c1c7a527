package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Revision;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Web service operations that read and change work items, revisions, baselines,
 * wiki pages, work records and document comments on the Polarion tracker.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
        ObjectFactory.class,
        com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class})
public interface TrackerWebService {


    /**
     * Sets the work item title for a specific language.
     */
    @WebMethod
    @RequestWrapper(localName = "setLocalizedWorkItemTitle", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetLocalizedWorkItemTitle")
    @ResponseWrapper(localName = "setLocalizedWorkItemTitleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetLocalizedWorkItemTitleResponse")
    void setLocalizedWorkItemTitle(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String language,
            @WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String title);

    /**
     * Retrieves the specified module by location.
     */
    @WebMethod
    @RequestWrapper(localName = "getModuleByLocation", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByLocation")
    @ResponseWrapper(localName = "getModuleByLocationResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByLocationResponse")
    @WebResult(name = "getModuleByLocationReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByLocation(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String location);

    /**
     * Queries the uris of the modules by query string, sort string and baseline revision.
     */
    @WebMethod
    @RequestWrapper(localName = "queryModuleUrisInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisInBaseline")
    @ResponseWrapper(localName = "queryModuleUrisInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisInBaselineResponse")
    @WebResult(name = "queryModuleUrisInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryModuleUrisInBaseline(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit);

    /**
     * Create a work record in a work item.
     */
    @WebMethod
    @RequestWrapper(localName = "createWorkRecord", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkRecord")
    @ResponseWrapper(localName = "createWorkRecordResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkRecordResponse")
    public void createWorkRecord(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "user", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            User user,
            @WebParam(name = "date", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            XMLGregorianCalendar date,
            @WebParam(name = "timeSpent", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String timeSpent);

    /**
     * Retrieves the specified folder.
     */
    @WebMethod
    @RequestWrapper(localName = "getFolder", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolder")
    @ResponseWrapper(localName = "getFolderResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolderResponse")
    @WebResult(name = "getFolderReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public Folder getFolder(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "folderName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String folderName);

    /**
     * Queries the revisions by query string and sort string.
     */
    @WebMethod
    @RequestWrapper(localName = "queryRevisions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryRevisions")
    @ResponseWrapper(localName = "queryRevisionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryRevisionsResponse")
    @WebResult(name = "queryRevisionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<Revision> queryRevisions(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields);

    /**
     * Gets the revision by uri.
     */
    @WebMethod
    @RequestWrapper(localName = "getRevisionByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevisionByUri")
    @ResponseWrapper(localName = "getRevisionByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevisionByUriResponse")
    @WebResult(name = "getRevisionByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public Revision getRevisionByUri(
            @WebParam(name = "revisionURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String revisionURI);

    /**
     * Gets the work item description for the language.
     */
    @WebMethod
    @RequestWrapper(localName = "getLocalizedWorkItemDescription", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemDescription")
    @ResponseWrapper(localName = "getLocalizedWorkItemDescriptionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemDescriptionResponse")
    @WebResult(name = "getLocalizedWorkItemDescriptionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public Text getLocalizedWorkItemDescription(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String language);

    /**
     * Get enum option matching the string key provided by all prototype's fields of enum types.
     */
    @WebMethod
    @RequestWrapper(localName = "getEnumOptionFromObjectUriForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionFromObjectUriForKey")
    @ResponseWrapper(localName = "getEnumOptionFromObjectUriForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionFromObjectUriForKeyResponse")
    @WebResult(name = "getEnumOptionFromObjectUriForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public EnumOption getEnumOptionFromObjectUriForKey(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "prototypeName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String prototypeName,
            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key);

    /**
     * Removes the external linked revision.
     */
    @WebMethod
    @RequestWrapper(localName = "removeExternalLinkedRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveExternalLinkedRevision")
    @ResponseWrapper(localName = "removeExternalLinkedRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveExternalLinkedRevisionResponse")
    @WebResult(name = "removeExternalLinkedRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public boolean removeExternalLinkedRevision(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "repositoryName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String repositoryName,
            @WebParam(name = "revisionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String revisionId);

    /**
     * Creates a new baseline.
     */
    @WebMethod
    @RequestWrapper(localName = "createBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateBaseline")
    @ResponseWrapper(localName = "createBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateBaselineResponse")
    @WebResult(name = "createBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public Baseline createBaseline(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "name", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String name,
            @WebParam(name = "description", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String description,
            @WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String revision);

    /**
     * Queries the WikiPages by query string, sort string, field list and results limit.
     */
    @WebMethod
    @RequestWrapper(localName = "queryWikiPages", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPages")
    @ResponseWrapper(localName = "queryWikiPagesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesResponse")
    @WebResult(name = "queryWikiPagesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<WikiPage> queryWikiPages(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit);

    /**
     * Returns the names of the Wiki spaces of the project.
     */
    @WebMethod
    @RequestWrapper(localName = "getWikiSpaces", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiSpaces")
    @ResponseWrapper(localName = "getWikiSpacesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiSpacesResponse")
    @WebResult(name = "getWikiSpacesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> getWikiSpaces(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId);

    /**
     * Create a work record in a work item with type and comment.
     */
    @WebMethod
    @RequestWrapper(localName = "createWorkRecordWithTypeAndComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkRecordWithTypeAndComment")
    @ResponseWrapper(localName = "createWorkRecordWithTypeAndCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkRecordWithTypeAndCommentResponse")
    public void createWorkRecordWithTypeAndComment(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "user", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            User user,
            @WebParam(name = "date", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            XMLGregorianCalendar date,
            @WebParam(name = "type", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId type,
            @WebParam(name = "timeSpent", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String timeSpent,
            @WebParam(name = "comment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String comment);

    /**
     * Returns the available workflow actions for the work item with the specified URI.
     */
    @WebMethod
    @RequestWrapper(localName = "getAvailableActions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableActions")
    @ResponseWrapper(localName = "getAvailableActionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableActionsResponse")
    @WebResult(name = "getAvailableActionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<WorkflowAction> getAvailableActions(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI);


    /**
     * Deletes the specified baseline.
     */
    @WebMethod
    @RequestWrapper(localName = "deleteBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteBaseline")
    @ResponseWrapper(localName = "deleteBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteBaselineResponse")
    public void deleteBaseline(
            @WebParam(name = "baselineURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineURI);

    /**
     * Returns the work item title label for the specified language and work item type.
     */
    @WebMethod
    @RequestWrapper(localName = "getLocalizedWorkItemTitleField", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemTitleField")
    @ResponseWrapper(localName = "getLocalizedWorkItemTitleFieldResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemTitleFieldResponse")
    @WebResult(name = "getLocalizedWorkItemTitleFieldReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public String getLocalizedWorkItemTitleField(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String language,
            @WebParam(name = "type", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId type);

    /**
     * Creates a reply to the document comment.
     */
    @WebMethod
    @RequestWrapper(localName = "createDocumentCommentReply", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentCommentReply")
    @ResponseWrapper(localName = "createDocumentCommentReplyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentCommentReplyResponse")
    @WebResult(name = "createDocumentCommentReplyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public String createDocumentCommentReply(
            @WebParam(name = "parentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String parentURI,
            @WebParam(name = "text", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Text text);
}
