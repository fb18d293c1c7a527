package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.PdfProperties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService",
                  name = "TrackerWebService")
@XmlSeeAlso({com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
                com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
                com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
                ObjectFactory.class,
                com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class})
public interface TrackerWebService {

    /**
     * A method to obtain all possible values for given work item custom
     * enum.
     *
     * @param enumID
     * @param projectID
     * @return returns java.util.List<EnumOption>
     */
    @WebMethod
    @RequestWrapper(localName = "getAllEnumOptionsForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionsForId")
    @ResponseWrapper(localName = "getAllEnumOptionsForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionsForIdResponse")
    @WebResult(name = "getAllEnumOptionsForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<EnumOption> getAllEnumOptionsForId(
        @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String projectID,
        @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String enumID
    );

    // Moves a work item into the document at documentURI, under parentWorkItemURI, at the given
    // position. Because position and retainDocumentFlow are primitives, they are always sent and
    // cannot be left out or null, unlike the String parameters. With the wrapper style used here,
    // parameters are matched by their @WebParam names, so those names must stay exactly as the
    // service declares them. There is no return value, so any failure on the server reaches the
    // caller as a SOAP fault exception.
    @WebMethod
    @RequestWrapper(localName = "moveWorkItemToDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.MoveWorkItemToDocument")
    @ResponseWrapper(localName = "moveWorkItemToDocumentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.MoveWorkItemToDocumentResponse")
    public void moveWorkItemToDocument(
        @WebParam(name = "workItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workItemURI,
        @WebParam(name = "documentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String documentURI,
        @WebParam(name = "parentWorkItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String parentWorkItemURI,
        @WebParam(name = "position", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        int position,
        @WebParam(name = "retainDocumentFlow", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        boolean retainDocumentFlow
    );

    /**
     * Query Work Items in a particular baseline revision providing fields, sort order
     * and maximum number of items to return
     *
     * @param fields
     * @param query
     * @param sort
     * @param baselineRevision
     * @param resultsLimit
     * @return returns java.util.List<WorkItem>
     */
    @WebMethod
    @RequestWrapper(localName = "queryWorkItemsInBaselineLimited", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineLimited")
    @ResponseWrapper(localName = "queryWorkItemsInBaselineLimitedResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineLimitedResponse")
    @WebResult(name = "queryWorkItemsInBaselineLimitedReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<WorkItem> queryWorkItemsInBaselineLimited(
        @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String query,
        @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String sort,
        @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String baselineRevision,
        @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        List<java.lang.String> fields,
        @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        int resultsLimit
    );

    /**
     * A method to obtain all possible values for given work item custom
     * enum. Filters results using on-screen control id.
     *
     * @param controlValue
     * @param enumID
     * @param projectID
     * @return returns java.util.List<EnumOption>
     */
    @WebMethod
    @RequestWrapper(localName = "getEnumOptionsForIdWithControl", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForIdWithControl")
    @ResponseWrapper(localName = "getEnumOptionsForIdWithControlResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForIdWithControlResponse")
    @WebResult(name = "getEnumOptionsForIdWithControlReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<EnumOption> getEnumOptionsForIdWithControl(
        @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String projectID,
        @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String enumID,
        @WebParam(name = "controlValue", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String controlValue
    );

    /**
     * Updates work item content.
     *
     * @param content
     */
    @WebMethod
    @RequestWrapper(localName = "updateWorkItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateWorkItem")
    @ResponseWrapper(localName = "updateWorkItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateWorkItemResponse")
    public void updateWorkItem(
        @WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        WorkItem content
    );

    /**
     * Deletes work item with specified URI.
     *
     * @param workitemURI
     */
    @WebMethod
    @RequestWrapper(localName = "deleteWorkItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteWorkItem")
    @ResponseWrapper(localName = "deleteWorkItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteWorkItemResponse")
    public void deleteWorkItem(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI
    );

    /**
     * A method to obtain the ids of all possible values for given work item
     * custom enum.
     *
     * @param enumId
     * @param projectID
     * @return returns java.util.List<EnumOptionId>
     */
    @WebMethod
    @RequestWrapper(localName = "getAllEnumOptionIdsForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForId")
    @ResponseWrapper(localName = "getAllEnumOptionIdsForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForIdResponse")
    @WebResult(name = "getAllEnumOptionIdsForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<EnumOptionId> getAllEnumOptionIdsForId(
        @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String projectID,
        @WebParam(name = "enumId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String enumId
    );

    /**
     * Query Wiki Pages in given baseline revision
     * <p>
     *
     * @param sqlQuery
     * @param baselineRevision
     * @return returns java.util.List<java.lang.String>
     */
    @WebMethod
    @RequestWrapper(localName = "queryWikiPageUrisInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisInBaselineBySQL")
    @ResponseWrapper(localName = "queryWikiPageUrisInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisInBaselineBySQLResponse")
    @WebResult(name = "queryWikiPageUrisInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryWikiPageUrisInBaselineBySQL(
        @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String sqlQuery,
        @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String baselineRevision
    );

    // Returns a single enum option, chosen by enumId, for the object named by uri. Unlike the
    // list-returning lookups in this interface, the result here is one EnumOption. The caller
    // should be ready for no value to come back when the object has no option set.
    @WebMethod
    @RequestWrapper(localName = "getEnumOptionFromObjectUriForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionFromObjectUriForId")
    @ResponseWrapper(localName = "getEnumOptionFromObjectUriForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionFromObjectUriForIdResponse")
    @WebResult(name = "getEnumOptionFromObjectUriForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public EnumOption getEnumOptionFromObjectUriForId(
        @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String uri,
        @WebParam(name = "enumId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String enumId
    );

    /**
     * Add comment to Activity
     *
     * @param activityGlobalId
     * @param commentText
     */
    @WebMethod
    @RequestWrapper(localName = "addCommentToActivity", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddCommentToActivity")
    @ResponseWrapper(localName = "addCommentToActivityResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddCommentToActivityResponse")
    public void addCommentToActivity(
        @WebParam(name = "activityGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        String activityGlobalId,
        @WebParam(name = "commentText", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        Text commentText
    );

    // Lists the enum options for enumID as they apply to one work item, named by workitemURI. This
    // differs from getAllEnumOptionsForId, which takes a project ID instead of an item URI. The
    // parameter named "enumID" spells the ID with a capital D, while the other lookups use
    // "enumId". The server checks this spelling, so it must not be normalised.
    @WebMethod
    @RequestWrapper(localName = "getEnumOptionsForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForId")
    @ResponseWrapper(localName = "getEnumOptionsForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForIdResponse")
    @WebResult(name = "getEnumOptionsForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<EnumOption> getEnumOptionsForId(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI,
        @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String enumID
    );

    // Returns the workflow action that applies first to the work item named by workitemURI.
    @WebMethod
    @RequestWrapper(localName = "getInitialWorkflowAction", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetInitialWorkflowAction")
    @ResponseWrapper(localName = "getInitialWorkflowActionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetInitialWorkflowActionResponse")
    @WebResult(name = "getInitialWorkflowActionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public WorkflowAction getInitialWorkflowAction(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI
    );

    /**
     * Get count of the work items returned by the query
     *
     * @param query
     * @return returns int
     */
    @WebMethod
    @RequestWrapper(localName = "getWorkItemsCount", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsCount")
    @ResponseWrapper(localName = "getWorkItemsCountResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsCountResponse")
    @WebResult(name = "getWorkItemsCountReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public int getWorkItemsCount(
        @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String query
    );

    // Resets the workflow of the object named by workflowObjectURI. Nothing is returned, so the
    // caller must read the object again to see its new state.
    @WebMethod
    @RequestWrapper(localName = "resetWorkflow", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ResetWorkflow")
    @ResponseWrapper(localName = "resetWorkflowResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ResetWorkflowResponse")
    public void resetWorkflow(
        @WebParam(name = "workflowObjectURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workflowObjectURI
    );

    // Triggers automatic assignment on the work item named by workitemURI. Nothing is returned, so
    // the caller must read the item again to learn who was assigned.
    @WebMethod
    @RequestWrapper(localName = "doAutoassign", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoassign")
    @ResponseWrapper(localName = "doAutoassignResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoassignResponse")
    public void doAutoassign(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI
    );

    // Reports whether the authenticated caller may comment on the activity with the given global
    // ID. Because the result is a primitive boolean, a missing value cannot reach the caller as
    // null. Checking this first lets a caller avoid a fault from addCommentToActivity.
    @WebMethod
    @RequestWrapper(localName = "canCurrentUserAddCommentToActivity", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCurrentUserAddCommentToActivity")
    @ResponseWrapper(localName = "canCurrentUserAddCommentToActivityResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCurrentUserAddCommentToActivityResponse")
    @WebResult(name = "canCurrentUserAddCommentToActivityReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public boolean canCurrentUserAddCommentToActivity(
        @WebParam(name = "activityGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        String activityGlobalId
    );

    /**
     * Provides method to obtain Work Item from a project
     * <p>
     *
     * @param workitemId
     * @param projectId
     * @return returns WorkItem
     */
    @WebMethod
    @RequestWrapper(localName = "getWorkItemById", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemById")
    @ResponseWrapper(localName = "getWorkItemByIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByIdResponse")
    @WebResult(name = "getWorkItemByIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public WorkItem getWorkItemById(
        @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String projectId,
        @WebParam(name = "workitemId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemId
    );

    // Lists the names of the subfolders under location within the given project.
    @WebMethod
    @RequestWrapper(localName = "getModulesSubFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModulesSubFolders")
    @ResponseWrapper(localName = "getModulesSubFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModulesSubFoldersResponse")
    @WebResult(name = "getModulesSubFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> getModulesSubFolders(
        @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String projectId,
        @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String location
    );

    /**
     * Set the specified fields to null value in the specified work item.
     *
     * @param workitemURI
     * @param fields
     */
    @WebMethod
    @RequestWrapper(localName = "setFieldsNull", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetFieldsNull")
    @ResponseWrapper(localName = "setFieldsNullResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetFieldsNullResponse")
    public void setFieldsNull(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI,
        @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        List<java.lang.String> fields
    );

    // Exports the document at the given URI as a PDF and returns the whole file as one byte array.
    // Because the bytes are held in memory, large documents cost heap in proportion to their size.
    // The export options travel in exportPdfProperties. The localName and className values on the
    // wrappers must name an existing wrapper class and match the WSDL element. Renaming either one
    // breaks the call at runtime, not at compile time.
    @WebMethod
    @RequestWrapper(localName = "exportDocumentToPDF", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ExportDocumentToPDF")
    @ResponseWrapper(localName = "exportDocumentToPDFResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ExportDocumentToPDFResponse")
    @WebResult(name = "exportDocumentToPDFReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public byte[] exportDocumentToPDF(
        @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String uri,
        @WebParam(name = "exportPdfProperties", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        PdfProperties exportPdfProperties
    );
}
