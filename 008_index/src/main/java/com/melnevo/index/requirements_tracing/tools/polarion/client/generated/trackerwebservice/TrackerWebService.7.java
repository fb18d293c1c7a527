package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.TimePoint;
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
 * This is a JAX-WS endpoint interface for the tracker service; a client proxy built from it turns
 * each method call into one SOAP request and blocks until the matching response arrives or a fault
 * is raised.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class, ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class})
public interface TrackerWebService {


    /**
     * @param workitemURI
     * @return returns java.util.List<java.lang.String>
     */

    @WebMethod
    @WebResult(name = "getCustomFieldKeysReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getCustomFieldKeys", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldKeys")
    @ResponseWrapper(localName = "getCustomFieldKeysResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldKeysResponse")
    public List<String> getCustomFieldKeys(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI
    );

    /**
     * @param duration
     * @return returns float
     */

    @WebMethod
    @WebResult(name = "getDurationHoursReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDurationHours", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDurationHours")
    @ResponseWrapper(localName = "getDurationHoursResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDurationHoursResponse")
    public float getDurationHours(

            @WebParam(name = "duration", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String duration
    );

    /**
     * @param key
     * @param projectID
     * @return returns java.lang.String
     */

    @WebMethod
    @WebResult(name = "getEnumControlKeyForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getEnumControlKeyForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumControlKeyForKey")
    @ResponseWrapper(localName = "getEnumControlKeyForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumControlKeyForKeyResponse")
    public String getEnumControlKeyForKey(

            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectID,

            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key
    );

    /**
     * @param query
     * @param count
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity>
     */

    @WebMethod
    @WebResult(name = "listAllActivitiesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listAllActivities", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListAllActivities")
    @ResponseWrapper(localName = "listAllActivitiesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListAllActivitiesResponse")
    public List<Activity> listAllActivities(

            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String query,

            @WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int count
    );

    /**
     * @param projectId
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.TimePoint>
     */

    @WebMethod
    @WebResult(name = "getTimepointsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getTimepoints", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetTimepoints")
    @ResponseWrapper(localName = "getTimepointsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetTimepointsResponse")
    public List<TimePoint> getTimepoints(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId
    );

    /**
     * @param uri
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module
     */

    @WebMethod
    @WebResult(name = "getModuleByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByUri")
    @ResponseWrapper(localName = "getModuleByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleByUriResponse")
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByUri(

            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri
    );

    /**
     * @param baselineRevision
     * @param sqlQuery
     * @return returns java.util.List<java.lang.String>
     */

    @WebMethod
    @WebResult(name = "queryWorkItemUrisInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemUrisInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaselineBySQL")
    @ResponseWrapper(localName = "queryWorkItemUrisInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaselineBySQLResponse")
    public List<String> queryWorkItemUrisInBaselineBySQL(

            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery,

            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String baselineRevision
    );

    /**
     * @param categoryId
     * @param workitemURI
     * @return returns boolean
     */

    @WebMethod
    @WebResult(name = "removeCategoryReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removeCategory", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveCategory")
    @ResponseWrapper(localName = "removeCategoryResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveCategoryResponse")
    public boolean removeCategory(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,

            @WebParam(name = "categoryId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String categoryId
    );

    /**
     * @param key
     * @param projectID
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption>
     */

    @WebMethod
    @WebResult(name = "getAllEnumOptionsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getAllEnumOptionsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionsForKey")
    @ResponseWrapper(localName = "getAllEnumOptionsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionsForKeyResponse")
    public List<EnumOption> getAllEnumOptionsForKey(

            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectID,

            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key
    );

    /**
     * @param key
     * @param controlValue
     * @param projectID
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption>
     */

    @WebMethod
    @WebResult(name = "getEnumOptionsForKeyWithControlReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getEnumOptionsForKeyWithControl", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKeyWithControl")
    @ResponseWrapper(localName = "getEnumOptionsForKeyWithControlResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKeyWithControlResponse")
    public List<EnumOption> getEnumOptionsForKeyWithControl(

            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectID,

            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key,

            @WebParam(name = "controlValue", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String controlValue
    );

    /**
     * @param workItemURI
     * @param documentURI
     * @param text
     * @return returns java.lang.String
     */

    @WebMethod
    @WebResult(name = "createDocumentCommentReferringWIReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "createDocumentCommentReferringWI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentCommentReferringWI")
    @ResponseWrapper(localName = "createDocumentCommentReferringWIResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentCommentReferringWIResponse")
    public String createDocumentCommentReferringWI(

            @WebParam(name = "documentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String documentURI,

            @WebParam(name = "workItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workItemURI,

            @WebParam(name = "text", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Text text
    );

    /**
     * @param workitemURI
     * @param content
     */

    @WebMethod
    @RequestWrapper(localName = "createComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateComment")
    @ResponseWrapper(localName = "createCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateCommentResponse")
    public void createComment(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,

            @WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Text content
    );

    /**
     * @param id
     * @param workitemURI
     * @param enumID
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption
     */

    @WebMethod
    @WebResult(name = "getEnumOptionWithEnumIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getEnumOptionWithEnumId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionWithEnumId")
    @ResponseWrapper(localName = "getEnumOptionWithEnumIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionWithEnumIdResponse")
    public EnumOption getEnumOptionWithEnumId(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,

            @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String enumID,

            @WebParam(name = "id", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId id
    );

    /**
     * @param categoryId
     * @param workitemURI
     * @return returns boolean
     */

    @WebMethod
    @WebResult(name = "addCategoryReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addCategory", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddCategory")
    @ResponseWrapper(localName = "addCategoryResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddCategoryResponse")
    public boolean addCategory(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,

            @WebParam(name = "categoryId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String categoryId
    );

    /**
     * @param key
     * @param typeID
     * @param projectID
     * @return returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType
     */

    @WebMethod
    @WebResult(name = "getDefinedCustomFieldTypeReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDefinedCustomFieldType", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldType")
    @ResponseWrapper(localName = "getDefinedCustomFieldTypeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldTypeResponse")
    public CustomFieldType getDefinedCustomFieldType(

            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectID,

            @WebParam(name = "typeID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String typeID,

            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String key
    );

    /**
     * @param role
     * @param workItemURI
     * @param url
     * @return returns boolean
     */

    @WebMethod
    @WebResult(name = "addHyperlinkReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addHyperlink", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddHyperlink")
    @ResponseWrapper(localName = "addHyperlinkResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddHyperlinkResponse")
    public boolean addHyperlink(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workItemURI,

            @WebParam(name = "url", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String url,

            @WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId role
    );

    /**
     * @param baselineRevision
     * @param resultsLimit
     * @param query
     * @param fields
     * @param sort
     * @return returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module>
     */

    @WebMethod
    @WebResult(name = "queryModulesInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModulesInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesInBaseline")
    @ResponseWrapper(localName = "queryModulesInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesInBaselineResponse")
    public List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModulesInBaseline(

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

    /**
     * @param sqlQuery
     * @return returns java.util.List<java.lang.String>
     */

    @WebMethod
    @WebResult(name = "queryModuleUrisBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryModuleUrisBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisBySQL")
    @ResponseWrapper(localName = "queryModuleUrisBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModuleUrisBySQLResponse")
    public List<String> queryModuleUrisBySQL(

            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String sqlQuery
    );

    /**
     * @param role
     * @param workitemURI
     * @param label
     * @param linkedOslcItemURI
     * @return returns boolean
     */

    @WebMethod
    @WebResult(name = "addLinkedOslcItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addLinkedOslcItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedOslcItem")
    @ResponseWrapper(localName = "addLinkedOslcItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedOslcItemResponse")
    public boolean addLinkedOslcItem(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workitemURI,

            @WebParam(name = "linkedOslcItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String linkedOslcItemURI,

            @WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId role,

            @WebParam(name = "label", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String label
    );


}
