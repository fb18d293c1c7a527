package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * Web service interface of the Polarion tracker. Declares operations for
 * work items, comments, attachments, modules and enum options, along with
 * several query operations.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({
    // The XmlSeeAlso list makes JAXB load the ObjectFactory of every generated package whose types
    // appear in this interface, so they can all be bound when the service is used. The operations
    // take and return User from projectwebservice_types, WorkItem, EnumOption and EnumOptionId
    // from trackerwebservice_types, and Text from types. Every request and response wrapper named
    // in the RequestWrapper and ResponseWrapper annotations lives in trackerwebservice_impl, under
    // the TrackerWebService-impl namespace rather than the service namespace. The unqualified
    // ObjectFactory is the one in this interface's own package. If a new operation uses a type
    // from another generated package, add that package's factory here, and keep a factory for as
    // long as any signature still uses its types. Otherwise JAXB may fail to marshal or unmarshal
    // those elements. The order of the entries does not matter.
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
    ObjectFactory.class,
    com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class
})
public interface TrackerWebService {

    /**
     * Deletes an approvee
     *
     * @param uri   URI of the work item
     * @param login the id of the user
     */
    @WebMethod
    @RequestWrapper(localName = "removeApprovee", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveApprovee")
    @ResponseWrapper(localName = "removeApproveeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveApproveeResponse")
    public void removeApprovee(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "approveeId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String login);

    /**
     * Gets the work item object with the specified fields only
     *
     * @param pid  project id to which this work item belongs
     * @param id   the work item id
     * @param keys list of field names of work item to read
     * @return the work item
     */
    @WebMethod
    @RequestWrapper(localName = "getWorkItemByIdsWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByIdsWithFields")
    @ResponseWrapper(localName = "getWorkItemByIdsWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByIdsWithFieldsResponse")
    @WebResult(name = "getWorkItemByIdsWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public WorkItem getWorkItemByIdsWithFields(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String pid,
            @WebParam(name = "workitemId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String id,
            @WebParam(name = "keys", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> keys);

    /**
     * Gets a translation of the work item title. If a translation is missing,
     * <p/>
     * the value of the default work item title will be returned.
     *
     * @param uri      uri of the work item to get translation from
     * @param language language in which the translation is wanted
     * @return the translation of the work item title
     */
    @WebMethod
    @RequestWrapper(localName = "getLocalizedWorkItemTitle", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemTitle")
    @ResponseWrapper(localName = "getLocalizedWorkItemTitleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLocalizedWorkItemTitleResponse")
    @WebResult(name = "getLocalizedWorkItemTitleReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public java.lang.String getLocalizedWorkItemTitle(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String language);

    /**
     * Create a new derived module in tracker.
     * <p/>
     * The new module's fields are to be applied from "fields" parameter.
     *
     * @param sourceURI       uri of module which will be reused
     * @param targetProjectId Id of project into which will be reused this derived module
     * @param targetLocation  Location into which will be reused this derived module
     * @param targetName      Name of new derived module
     * @param linkRole        Id of link role between this derived module and the reused module.
     * @param newFields       field names of fields shall be applied from base module
     * @param exceptFields    List of fields should remain empty in newly created derived module
     * @param lockFields      List of fields values of which should be locked while import from base module
     * @return URI of new derived module
     */
    @WebMethod
    @RequestWrapper(localName = "reuseModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ReuseModule")
    @ResponseWrapper(localName = "reuseModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ReuseModuleResponse")
    @WebResult(name = "reuseModuleReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public java.lang.String reuseModule(
            @WebParam(name = "sourceURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sourceURI,
            @WebParam(name = "targetProjectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetProjectId,
            @WebParam(name = "targetLocation", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetLocation,
            @WebParam(name = "targetName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetName,
            @WebParam(name = "linkRole", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId linkRole,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> newFields,
            @WebParam(name = "exceptFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> exceptFields,
            @WebParam(name = "derivedFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> lockFields);

    /**
     * Queries the repository and returns the URIs of the matching revisions.
     *
     * @param query           The query string that will be used to search the database.
     * @param sort            A sort by clause: column.dir order by column.
     * @param includeInternal flag to include internal revisions
     * @return list of uris, sorted by the sort parameter
     */
    @WebMethod
    @RequestWrapper(localName = "queryRevisionUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryRevisionUris")
    @ResponseWrapper(localName = "queryRevisionUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryRevisionUrisResponse")
    @WebResult(name = "queryRevisionUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryRevisionUris(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "includeInternal", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean includeInternal);

    /**
     * Returns a set of users that can be assigned to work item given by uri.
     * <p/>
     * For example, if workflow has specified restriction to what roles <p/>
     * can be assigned to this work item, only users with given enum option ID <p/>
     * or custom role will be returned (global and project roles).
     *
     * @param uri uri of work item to find allowed assignees for
     * @return List of users allowed as work item assignees
     */
    @WebMethod
    @RequestWrapper(localName = "getAllowedAssignees", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedAssignees")
    @ResponseWrapper(localName = "getAllowedAssigneesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedAssigneesResponse")
    @WebResult(name = "getAllowedAssigneesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<User> getAllowedAssignees(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri);

    /**
     * Queries the repository and returns the URIs of the matching work items.
     *
     * @param query         The query string that will be used to search the database.
     * @param sort          A sort by clause: column.dir order by column.
     * @param resultsLimit  Results limit.
     * @return list of uris, sorted by the sort parameter
     */
    @WebMethod
    @RequestWrapper(localName = "queryWorkItemUrisLimited", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisLimited")
    @ResponseWrapper(localName = "queryWorkItemUrisLimitedResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisLimitedResponse")
    @WebResult(name = "queryWorkItemUrisLimitedReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryWorkItemUrisLimited(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit);

    /**
     * Update attachment to work item.
     *
     * @param uri      uri of the work item to update attachment to
     * @param id       id of the updated attachment
     * @param fileName file name of the updated attachment
     * @param title    title of the updated attachment
     * @param data     new data of the updated attachment
     */
    @WebMethod
    @RequestWrapper(localName = "updateAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateAttachment")
    @ResponseWrapper(localName = "updateAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateAttachmentResponse")
    public void updateAttachment(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri,
            @WebParam(name = "id", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String id,
            @WebParam(name = "fileName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String fileName,
            @WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String title,
            @WebParam(name = "data", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            byte[] data);

    /**
     * Fetch EnumOption for specific work item
     *
     * @param uri uri of work item to fetch enum option from
     * @param key work item key field name
     * @param id  id of enum option to fetch
     * @return enum option specified by uri, field name and option id
     */
    @WebMethod
    @RequestWrapper(localName = "getEnumOptionWithKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionWithKey")
    @ResponseWrapper(localName = "getEnumOptionWithKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionWithKeyResponse")
    @WebResult(name = "getEnumOptionWithKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public EnumOption getEnumOptionWithKey(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key,
            @WebParam(name = "id", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId id);

    /**
     * Create new comment to given parent.
     *
     * @param uri     uri of parent object
     * @param title   title of comment to be created
     * @param content content of comment to be created
     * @param roles   role Ids which can see the comment
     * @return uri of new comment
     */
    @WebMethod
    @RequestWrapper(localName = "createCommentNew", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateCommentNew")
    @ResponseWrapper(localName = "createCommentNewResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateCommentNewResponse")
    @WebResult(name = "createCommentNewReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public java.lang.String createCommentNew(

            @WebParam(name = "parentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri,
            @WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String title,
            @WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Text content,
            @WebParam(name = "visibleTo", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> roles);

    /**
     * Check if a comment is marked as resolved
     *
     * @param commentURI uri of an existing comment/reply
     * @return True if it's resolved
     */
    @WebMethod
    @RequestWrapper(localName = "isResolvedComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsResolvedComment")
    @ResponseWrapper(localName = "isResolvedCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsResolvedCommentResponse")
    @WebResult(name = "isResolvedCommentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public boolean isResolvedComment(

            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String commentURI);

    /**
     * Update derived module in tracker.
     *
     * @param moduleURI uri of module which will be updated
     * @param revision  revision to update the module to
     */
    @WebMethod
    @RequestWrapper(localName = "updateDerivedModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateDerivedModule")
    @ResponseWrapper(localName = "updateDerivedModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateDerivedModuleResponse")
    public void updateDerivedModule(
            @WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String moduleURI,
            @WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String revision);

    /**
     * This method could be used only by workspace administrators and returns all the rows
     * <p/>
     * returned by specified SQL query.
     *
     * @param query The query string that will be used to search the database. This should
     *              <p/>
     *              be a valid SQL query, returning a workitem ID (wi_id) and the generated
     *              <p/>
     *              work item URI (wi_uri).
     * @return list of work item uris matching the query
     */
    @WebMethod
    @RequestWrapper(localName = "queryWorkItemUrisBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisBySQL")
    @ResponseWrapper(localName = "queryWorkItemUrisBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisBySQLResponse")
    @WebResult(name = "queryWorkItemUrisBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryWorkItemUrisBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query);

    /**
     * Get all filtered enum options of given key applicable for work item.
     *
     * @param uri    uri of work item to fetch enum options from
     * @param key    key to fetch options for
     * @param filter filter to filter with
     * @return list of filtered enum options for key and work item specified by uri
     */
    @WebMethod
    @RequestWrapper(localName = "getFilteredEnumOptionsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFilteredEnumOptionsForKey")
    @ResponseWrapper(localName = "getFilteredEnumOptionsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFilteredEnumOptionsForKeyResponse")
    @WebResult(name = "getFilteredEnumOptionsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<EnumOption> getFilteredEnumOptionsForKey(

            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri,
            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key,
            @WebParam(name = "filter", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String filter);

    /**
     * Queries the repository and returns the URIs of the matching work items from <p/>
     * the specified baseline.
     *
     * @param query            The query string that will be used to search the database.
     * @param sort             A sort by clause: column.dir order by column.
     * @param baselineRevision Revision of baseline to be queried.
     * @param resultsLimit     Results limit.
     * @return list of uris, sorted by the sort parameter
     */
    @WebMethod
    @RequestWrapper(localName = "queryWorkItemUrisInBaselineLimited", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaselineLimited")
    @ResponseWrapper(localName = "queryWorkItemUrisInBaselineLimitedResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaselineLimitedResponse")
    @WebResult(name = "queryWorkItemUrisInBaselineLimitedReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryWorkItemUrisInBaselineLimited(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit);

    /**
     * Looks up the control key of an enum id in the given project.
     *
     * @param projectID The project on which to perform the lookup
     * @param enumID    The enum id to look for
     * @return A string that represents the controlKey corresponding to the enumId in the project
     */
    @WebMethod
    @RequestWrapper(localName = "getEnumControlKeyForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumControlKeyForId")
    @ResponseWrapper(localName = "getEnumControlKeyForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumControlKeyForIdResponse")
    @WebResult(name = "getEnumControlKeyForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public java.lang.String getEnumControlKeyForId(
            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectID,
            @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String enumID);

    /**
     * List a subset of identifiers ("ids") of all tracker project activities for the given
     * project.
     *
     * @param projectId project identifier.
     * @param query     Query in Polarion Query Syntax.
     * @param count     The maximum number of results to return.
     * @return ids of project activities ordered by rev.
     */
    @WebMethod
    @RequestWrapper(localName = "listProjectActivitiesGlobalIds", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListProjectActivitiesGlobalIds")
    @ResponseWrapper(localName = "listProjectActivitiesGlobalIdsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListProjectActivitiesGlobalIdsResponse")
    @WebResult(name = "listProjectActivitiesGlobalIdsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> listProjectActivitiesGlobalIds(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int count);

    /**
     * This method could be used only by workspace administrators and returns all the rows
     * <p/>
     * returned by specified SQL query.
     *
     * @param query an SQL statement that selects a list of wiki pages uris (wp_uri)
     * @return list of wiki page uris returned
     */
    @WebMethod
    @RequestWrapper(localName = "queryWikiPageUrisBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisBySQL")
    @ResponseWrapper(localName = "queryWikiPageUrisBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisBySQLResponse")
    @WebResult(name = "queryWikiPageUrisBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    public List<String> queryWikiPageUrisBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query);

}
