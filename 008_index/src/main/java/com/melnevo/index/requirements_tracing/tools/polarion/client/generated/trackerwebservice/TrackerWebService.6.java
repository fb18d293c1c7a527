package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Change;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedResource;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import javax.xml.datatype.XMLGregorianCalendar;

@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class})
public interface TrackerWebService {

    // Parameter names in0 to in4 are the wire element names the service expects, not descriptive
    // labels; renaming a @WebParam name changes the XML sent and the server will no longer match
    // the argument, so keep them exactly as declared.
    @WebMethod
    @ResponseWrapper(localName = "addLinkedItemWithRevResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedItemWithRevResponse")
    @WebResult(name = "addLinkedItemWithRevReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addLinkedItemWithRev", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedItemWithRev")
    public boolean addLinkedItemWithRev(

            @WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId in2,
            @WebParam(name = "in3", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String in3,
            @WebParam(name = "in4", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean in4
    );

    // Every operation in this interface uses the TrackerWebService-impl namespace for its
    // wrappers, results and parameters, while the service itself is declared under
    // TrackerWebService; mixing them up breaks binding.
    @WebMethod
    @ResponseWrapper(localName = "getChildFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetChildFoldersResponse")
    @WebResult(name = "getChildFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getChildFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetChildFolders")
    public java.util.List<Folder> getChildFolders(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "parentFolderId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String parentFolderId
    );

    // The second argument keeps the wire name in1 even though it carries a list of strings; each
    // list entry is serialized as a repeated in1 element, and an empty list sends no elements at
    // all.
    @WebMethod
    @ResponseWrapper(localName = "getWorkItemsLinkedToRevisionWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsLinkedToRevisionWithFieldsResponse")
    @WebResult(name = "getWorkItemsLinkedToRevisionWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWorkItemsLinkedToRevisionWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsLinkedToRevisionWithFields")
    public java.util.List<WorkItem> getWorkItemsLinkedToRevisionWithFields(

            @WebParam(name = "revisionURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String revisionURI,
            @WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> in1
    );

    // Both list arguments are serialized as repeated elements in the order given; the order of
    // fieldOrder is preserved on the wire.
    @WebMethod
    @ResponseWrapper(localName = "generateHistoryResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GenerateHistoryResponse")
    @WebResult(name = "generateHistoryReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "generateHistory", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GenerateHistory")
    public java.util.List<Change> generateHistory(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "ignoredFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> ignoredFields,
            @WebParam(name = "fieldOrder", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fieldOrder
    );

    // The boolean result is read from the addLinkedItemReturn element of the response wrapper.
    @WebMethod
    @ResponseWrapper(localName = "addLinkedItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedItemResponse")
    @WebResult(name = "addLinkedItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addLinkedItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedItem")
    public boolean addLinkedItem(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "linkedWorkitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String linkedWorkitemURI,
            @WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId role
    );

    // All four arguments are plain strings or lists and may be passed as null, in which case JAXB
    // omits the element from the request.
    @WebMethod
    @ResponseWrapper(localName = "queryWorkItemsInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineResponse")
    @WebResult(name = "queryWorkItemsInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemsInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaseline")
    public java.util.List<WorkItem> queryWorkItemsInBaseline(

            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sort,
            @WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String baselineRevision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fields
    );

    // The boolean result is read from the addAssigneeReturn element of the response wrapper.
    @WebMethod
    @ResponseWrapper(localName = "addAssigneeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddAssigneeResponse")
    @WebResult(name = "addAssigneeReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addAssignee", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddAssignee")
    public boolean addAssignee(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "assigneeId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String assigneeId
    );

    // Returns a single WorkItem bound from getWorkItemByUriReturn rather than a list.
    @WebMethod
    @ResponseWrapper(localName = "getWorkItemByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriResponse")
    @WebResult(name = "getWorkItemByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWorkItemByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUri")
    public WorkItem getWorkItemByUri(

            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri
    );

    // Returns a string from createDocumentReturn; allowedWITypes is sent as repeated EnumOptionId
    // elements in list order.
    @WebMethod
    @ResponseWrapper(localName = "createDocumentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentResponse")
    @WebResult(name = "createDocumentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "createDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocument")
    public java.lang.String createDocument(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String location,
            @WebParam(name = "documentName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String documentName,
            @WebParam(name = "documentTitle", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String documentTitle,
            @WebParam(name = "allowedWITypes", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<EnumOptionId> allowedWITypes,
            @WebParam(name = "structureLinkRole", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId structureLinkRole,
            @WebParam(name = "homePageContent", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String homePageContent
    );

    // Returns plain strings, not typed objects, bound from repeated getModuleUrisReturn elements.
    @WebMethod
    @ResponseWrapper(localName = "getModuleUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleUrisResponse")
    @WebResult(name = "getModuleUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleUris")
    public java.util.List<java.lang.String> getModuleUris(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String location
    );

    // Result elements are bound to LinkedResource through the types ObjectFactory listed in
    // @XmlSeeAlso.
    @WebMethod
    @ResponseWrapper(localName = "getLinkedResourcesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLinkedResourcesResponse")
    @WebResult(name = "getLinkedResourcesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getLinkedResources", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLinkedResources")
    public java.util.List<LinkedResource> getLinkedResources(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI
    );

    // Result elements are bound to EnumOptionId through the types ObjectFactory listed in
    // @XmlSeeAlso.
    @WebMethod
    @ResponseWrapper(localName = "getAvailableEnumOptionIdsForIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableEnumOptionIdsForIdResponse")
    @WebResult(name = "getAvailableEnumOptionIdsForIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getAvailableEnumOptionIdsForId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableEnumOptionIdsForId")
    public java.util.List<EnumOptionId> getAvailableEnumOptionIdsForId(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "enumID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String enumID
    );

    // The query string and fields list are sent as given; each fields entry becomes its own
    // repeated element.
    @WebMethod
    @ResponseWrapper(localName = "queryWikiPagesBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesBySQLResponse")
    @WebResult(name = "queryWikiPagesBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWikiPagesBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPagesBySQL")
    public java.util.List<WikiPage> queryWikiPagesBySQL(

            @WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sqlQuery,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fields
    );

    // The date is passed as an XMLGregorianCalendar so its timezone and precision are written to
    // the XML exactly as set by the caller.
    @WebMethod
    @ResponseWrapper(localName = "removePlaningConstraintResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemovePlaningConstraintResponse")
    @WebResult(name = "removePlaningConstraintReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removePlaningConstraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemovePlaningConstraint")
    public boolean removePlaningConstraint(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "date", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            XMLGregorianCalendar date,
            @WebParam(name = "constraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId constraint
    );

    // No @WebResult here because the operation returns nothing; the response wrapper is still
    // required so the client can consume the empty reply and surface any SOAP fault.
    @WebMethod
    @ResponseWrapper(localName = "updateBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateBaselineResponse")
    @RequestWrapper(localName = "updateBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateBaseline")
    public void updateBaseline(

            @WebParam(name = "baseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Baseline baseline
    );

    // Like updateBaseline this is one-way in effect but still request/response on the wire; errors
    // arrive only as SOAP faults, not as a return value.
    @WebMethod
    @ResponseWrapper(localName = "editApprovalResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.EditApprovalResponse")
    @RequestWrapper(localName = "editApproval", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.EditApproval")
    public void editApproval(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "approveeId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String approveeId,
            @WebParam(name = "status", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId status
    );

    // deep is a primitive boolean and therefore always present in the request; there is no way to
    // send an absent value.
    @WebMethod
    @ResponseWrapper(localName = "getModuleWorkItemUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleWorkItemUrisResponse")
    @WebResult(name = "getModuleWorkItemUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getModuleWorkItemUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetModuleWorkItemUris")
    public java.util.List<java.lang.String> getModuleWorkItemUris(

            @WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String moduleURI,
            @WebParam(name = "parentWorkItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String parentWorkItemURI,
            @WebParam(name = "deep", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean deep
    );

    // count is a primitive int, so it is always sent and cannot be left out; callers must pass an
    // explicit value rather than null.
    @WebMethod
    @ResponseWrapper(localName = "listProjectActivitiesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListProjectActivitiesResponse")
    @WebResult(name = "listProjectActivitiesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listProjectActivities", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListProjectActivities")
    public java.util.List<Activity> listProjectActivities(

            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int count
    );
}
