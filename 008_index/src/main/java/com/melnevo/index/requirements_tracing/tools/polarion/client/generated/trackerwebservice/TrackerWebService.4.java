package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ActivitySource;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class, ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class})
public interface TrackerWebService {


    /**
     * Returns the default definition of language.
     *
     * @param projectId the project id
     */
    @WebMethod
    @WebResult(name = "getDefaultLanguageDefinitionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDefaultLanguageDefinition", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefaultLanguageDefinition")
    @ResponseWrapper(localName = "getDefaultLanguageDefinitionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefaultLanguageDefinitionResponse")
    LanguageDefinition getDefaultLanguageDefinition(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId
    );

    /**
     * Retrieves a custom field from the given work item.
     *
     * @param workitemURI an URI of the work item the custom field belongs to.
     * @param key         the key of the custom field.
     */
    @WebMethod
    @WebResult(name = "getCustomFieldReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getCustomField", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomField")
    @ResponseWrapper(localName = "getCustomFieldResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldResponse")
    CustomField getCustomField(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,
            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key
    );

    // This takes no arguments, so the request wrapper is an empty element. The primitive long
    // return means the response wrapper field named getOneDayLengthReturn has to carry a value
    // that JAXB can bind to a long.
    @WebMethod
    @WebResult(name = "getOneDayLengthReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getOneDayLength", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetOneDayLength")
    @ResponseWrapper(localName = "getOneDayLengthResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetOneDayLengthResponse")
    long getOneDayLength();


    // This takes no arguments and returns the ActivitySource list read from the
    // listActivitySourcesReturn elements of the response wrapper.
    @WebMethod
    @WebResult(name = "listActivitySourcesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listActivitySources", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListActivitySources")
    @ResponseWrapper(localName = "listActivitySourcesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListActivitySourcesResponse")
    List<ActivitySource> listActivitySources();


    // The primitive boolean return is bound from the isHistoryAvailableReturn element in the
    // response wrapper. The request wrapper carries no parameters.
    @WebMethod
    @WebResult(name = "isHistoryAvailableReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "isHistoryAvailable", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsHistoryAvailable")
    @ResponseWrapper(localName = "isHistoryAvailableResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsHistoryAvailableResponse")
    boolean isHistoryAvailable();


    // Module is written fully qualified because a bare Module would clash with java.lang.Module,
    // which every Java file imports implicitly. Keep the qualification when editing. resultsLimit
    // is a primitive int, so it is always serialized and can never be left out or null. The fields
    // list is sent as repeated "fields" elements, and it limits which properties the returned
    // objects carry.
    @WebMethod
    @WebResult(name = "queryModulesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModules", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModules")
    @ResponseWrapper(localName = "queryModulesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesResponse")
    List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModules(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit
    );


    // The query and sort strings are sent as given. Unlike queryModules, this call takes no field
    // list and no result limit, so every matching baseline comes back.
    @WebMethod
    @WebResult(name = "queryBaselinesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryBaselines", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryBaselines")
    @ResponseWrapper(localName = "queryBaselinesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryBaselinesResponse")
    List<Baseline> queryBaselines(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort
    );


    // The sqlQuery string is passed through unchanged as one element, and no escaping or checking
    // happens on this side. The fields list has the same role as in queryModules: it limits which
    // work item properties the response fills in.
    @WebMethod
    @WebResult(name = "queryWorkItemsBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemsBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsBySQL")
    @ResponseWrapper(localName = "queryWorkItemsBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsBySQLResponse")
    List<WorkItem> queryWorkItemsBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields
    );

    // This lists the wiki pages for a project and a space. Both ids are sent as plain strings
    // under the "projectId" and "spaceId" element names.
    @WebMethod
    @WebResult(name = "getWikiPagesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPages", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPages")
    @ResponseWrapper(localName = "getWikiPagesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPagesResponse")
    List<WikiPage> getWikiPages(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "spaceId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String spaceId
    );


    // This is the SQL form of queryWikiPagesInBaseline and has no sort or result limit. Any
    // ordering or capping of the results therefore has to come from the query text itself.
    @WebMethod
    @WebResult(name = "queryWikiPagesInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWikiPagesInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesInBaselineBySQL")
    @ResponseWrapper(localName = "queryWikiPagesInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesInBaselineBySQLResponse")
    List<WikiPage> queryWikiPagesInBaselineBySQL(
            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields
    );

    // This returns the Module list for a project and a location string, with no field selection.
    // It uses the fully qualified Module type for the same reason given at queryModules.
    @WebMethod
    @WebResult(name = "getModulesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModules", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModules")
    @ResponseWrapper(localName = "getModulesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModulesResponse")
    List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> getModules(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String location
    );


    // This takes the same query, sort, fields and resultsLimit arguments as queryModules. The
    // extra baselineRevision string picks the baseline to read from. The parameter order here
    // defines the order of the child elements in the QueryWikiPagesInBaseline wrapper, so it must
    // match that class.
    @WebMethod
    @WebResult(name = "queryWikiPagesInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWikiPagesInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesInBaseline")
    @ResponseWrapper(localName = "queryWikiPagesInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesInBaselineResponse")
    List<WikiPage> queryWikiPagesInBaseline(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sort,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit
    );


    // This takes the same projectId and location arguments as getModules. The added fields list
    // selects which Module properties are filled in. For this reason the two methods need separate
    // request and response wrapper classes and cannot share one.
    @WebMethod
    @WebResult(name = "getModulesWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModulesWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModulesWithFields")
    @ResponseWrapper(localName = "getModulesWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModulesWithFieldsResponse")
    List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> getModulesWithFields(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String location,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            List<String> fields
    );

    /**
     * Returns the global ids of a work item's history activities.
     *
     * @param anyWorkItemActivityURI - an URI of any activity of the work item.
     * @param query                  - query to filter the activities.
     * @param count                  - the number of results to return.
     */
    @WebMethod
    @WebResult(name = "listGroupActivitiesGlobalIdsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listGroupActivitiesGlobalIds", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivitiesGlobalIds")
    @ResponseWrapper(localName = "listGroupActivitiesGlobalIdsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivitiesGlobalIdsResponse")
    List<String> listGroupActivitiesGlobalIds(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String anyWorkItemActivityURI, @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
            @WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") int count
    );

    /**
     * Sets the custom field value given in the {@link CustomField} object.
     *
     * @param customField custom field
     */
    @WebMethod
    @RequestWrapper(localName = "setCustomField", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetCustomField")
    @ResponseWrapper(localName = "setCustomFieldResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetCustomFieldResponse")
    void setCustomField(
            @WebParam(name = "customField", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            CustomField customField
    );


    // The "uri" element name is also used by listGroupActivitiesGlobalIds. Each name is scoped to
    // its own request wrapper, so sharing it is harmless.
    @WebMethod
    @WebResult(name = "getWikiPageByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPageByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUri")
    @ResponseWrapper(localName = "getWikiPageByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUriResponse")
    WikiPage getWikiPageByUri(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri
    );

    // This returns all folders of the given project. The list is bound from the repeated
    // getFoldersReturn elements.
    @WebMethod
    @WebResult(name = "getFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolders")
    @ResponseWrapper(localName = "getFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFoldersResponse")
    List<Folder> getFolders(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId
    );

    // The Java parameter is called workItemUri, but the wire element is "workitemURI" with a
    // lowercase i and an uppercase URI. Only the @WebParam name reaches the server, so the Java
    // name may be renamed freely and the annotation name must not change. No @WebResult is
    // declared because the method returns void. The call still waits for the
    // performWorkflowActionResponse wrapper element, and a missing wrapper or a SOAP fault
    // surfaces as an exception.
    @WebMethod
    @RequestWrapper(localName = "performWorkflowAction", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.PerformWorkflowAction")
    @ResponseWrapper(localName = "performWorkflowActionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.PerformWorkflowActionResponse")
    void performWorkflowAction(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workItemUri,
            @WebParam(name = "actionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int actionId
    );

    // The four string parameters are sent in this order, each as its own named element in the
    // CreateFolder wrapper. Reordering the Java parameters changes which value lands in which
    // element, since the annotations move with them. The element name createFolderReturn must
    // match the response wrapper's field so that JAXB can fill in the returned Folder.
    @WebMethod
    @WebResult(name = "createFolderReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "createFolder", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateFolder")
    @ResponseWrapper(localName = "createFolderResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateFolderResponse")
    Folder createFolder(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId,
            @WebParam(name = "parentName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String parentName,
            @WebParam(name = "name", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String name,
            @WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String title
    );

    /**
     * Deletes an existing work record.
     *
     * @param workItemUri   the URI of the work item containing the work record
     * @param workRecordUri the URI of the work record
     */
    @WebMethod
    @RequestWrapper(localName = "deleteWorkRecord", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteWorkRecord")
    @ResponseWrapper(localName = "deleteWorkRecordResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteWorkRecordResponse")
    void deleteWorkRecord(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workItemUri,
            @WebParam(name = "workRecordURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workRecordUri);

}
