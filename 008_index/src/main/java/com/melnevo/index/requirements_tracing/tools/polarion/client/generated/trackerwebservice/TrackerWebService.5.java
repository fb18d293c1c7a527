package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Category;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * JAX-WS client endpoint interface for the tracker web service. The service element lives in the
 * TrackerWebService namespace, while every operation's wrappers, parameters and results use the
 * separate TrackerWebService-impl namespace. Both must match the server's WSDL exactly, or SOAP
 * messages will not be matched to operations. The XmlSeeAlso list makes the JAXB context include
 * types from the projectwebservice, shared types, impl and types packages. Dropping an
 * ObjectFactory can break (un)marshalling of those types when a response carries them.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@jakarta.xml.bind.annotation.XmlSeeAlso({ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class})
public interface TrackerWebService {

    // Runs a query and returns only work item URIs, not full items. Each URI can then be fed to
    // getWorkItemByUriWithFields. The request and response are wrapped in the named
    // QueryWorkItemUris classes. Renaming or moving those classes without updating className
    // breaks binding at runtime, not at compile time.
    @WebResult(name = "queryWorkItemUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUris")
    @WebMethod
    @ResponseWrapper(localName = "queryWorkItemUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisResponse")
    public java.util.List<java.lang.String> queryWorkItemUris(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sort
    );

    // Returns a primitive boolean, so the result can never be null. A missing return element would
    // surface as a fault or a default value, never as null.
    @WebResult(name = "removeAssigneeReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "removeAssignee", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveAssignee")
    @WebMethod
    @ResponseWrapper(localName = "removeAssigneeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveAssigneeResponse")
    public boolean removeAssignee(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "assigneeId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String assigneeId
    );

    // Loads a single work item by URI with only the listed field keys filled in. Fields not named
    // in keys are not requested, so callers must not read them from the returned WorkItem.
    @WebResult(name = "getWorkItemByUriWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWorkItemByUriWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriWithFields")
    @WebMethod
    @ResponseWrapper(localName = "getWorkItemByUriWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriWithFieldsResponse")
    public WorkItem getWorkItemByUriWithFields(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri,
            @WebParam(name = "keys", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> keys
    );

    // Takes only a project id and returns that project's categories as a list.
    @WebResult(name = "getCategoriesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getCategories", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCategories")
    @WebMethod
    @ResponseWrapper(localName = "getCategoriesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCategoriesResponse")
    public java.util.List<Category> getCategories(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId
    );

    // Looks up the type of one custom field, identified by key, on the work item given by its URI.
    @WebResult(name = "getCustomFieldTypeReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getCustomFieldType", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldType")
    @WebMethod
    @ResponseWrapper(localName = "getCustomFieldTypeResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldTypeResponse")
    public CustomFieldType getCustomFieldType(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String key
    );

    // Lists the custom field keys defined for a project and work item type. The parameter element
    // names here are projectID and typeID, spelled differently from projectId elsewhere. The
    // WebParam names must keep this exact casing to match the wire format.
    @WebResult(name = "getDefinedCustomFieldKeysReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDefinedCustomFieldKeys", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldKeys")
    @WebMethod
    @ResponseWrapper(localName = "getDefinedCustomFieldKeysResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDefinedCustomFieldKeysResponse")
    public java.util.List<java.lang.String> getDefinedCustomFieldKeys(
            @WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectID,
            @WebParam(name = "typeID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String typeID
    );

    // Queries work items as they were at a given revision, returning full WorkItem objects
    // restricted to the listed fields. Unlike queryWorkItemUris, it takes no result limit;
    // queryWorkItemsInRevisionLimited is the bounded variant.
    @WebResult(name = "queryWorkItemsInRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemsInRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInRevision")
    @WebMethod
    @ResponseWrapper(localName = "queryWorkItemsInRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInRevisionResponse")
    public java.util.List<WorkItem> queryWorkItemsInRevision(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sort,
            @WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String revision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fields
    );

    // Loads a wiki page by URI, with the field list playing the same role as the keys in
    // getWorkItemByUriWithFields.
    @WebResult(name = "getWikiPageByUriWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPageByUriWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUriWithFields")
    @WebMethod
    @ResponseWrapper(localName = "getWikiPageByUriWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUriWithFieldsResponse")
    public WikiPage getWikiPageByUriWithFields(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fields
    );

    // Fetches the language definition of a project for the given language argument.
    @WebResult(name = "getLanguageDefinitionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getLanguageDefinition", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinition")
    @WebMethod
    @ResponseWrapper(localName = "getLanguageDefinitionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinitionResponse")
    public LanguageDefinition getLanguageDefinition(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String language
    );

    // Creates a module and returns a String result. parentToChild is a primitive boolean and must
    // always be sent, because it has no null or absent state. structureLinkRole and allowedWITypes
    // use EnumOptionId, so their values travel as enum option ids, not as plain strings.
    @WebResult(name = "createModuleReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "createModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateModule")
    @WebMethod
    @ResponseWrapper(localName = "createModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateModuleResponse")
    public java.lang.String createModule(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId,
            @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String location,
            @WebParam(name = "moduleName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String moduleName,
            @WebParam(name = "allowedWITypes", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<EnumOptionId> allowedWITypes,
            @WebParam(name = "structureLinkRole", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId structureLinkRole,
            @WebParam(name = "parentToChild", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean parentToChild,
            @WebParam(name = "homePageContent", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String homePageContent
    );

    // Returns the document space names of a project as strings.
    @WebResult(name = "getDocumentSpacesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDocumentSpaces", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDocumentSpaces")
    @WebMethod
    @ResponseWrapper(localName = "getDocumentSpacesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDocumentSpacesResponse")
    public java.util.List<java.lang.String> getDocumentSpaces(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId
    );

    // A one-way-result operation: it has no WebResult, and the method returns void. Failures can
    // therefore reach the caller only as SOAP faults, never through a return value. position is a
    // primitive int and is always transmitted.
    @RequestWrapper(localName = "moveWorkItemToModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.MoveWorkItemToModule")
    @WebMethod
    @ResponseWrapper(localName = "moveWorkItemToModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.MoveWorkItemToModuleResponse")
    public void moveWorkItemToModule(
            @WebParam(name = "workItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workItemURI,
            @WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String moduleURI,
            @WebParam(name = "parentWorkItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String parentWorkItemURI,
            @WebParam(name = "position", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int position
    );

    // Takes eight parameters, bound by element name rather than position, so their order here
    // matches the request wrapper class. updateTitleInDocument is a primitive boolean and is
    // always sent. linkRole is passed as an EnumOptionId. derivedFields is a list of field names.
    @WebResult(name = "reuseDocumentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "reuseDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ReuseDocument")
    @WebMethod
    @ResponseWrapper(localName = "reuseDocumentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ReuseDocumentResponse")
    public java.lang.String reuseDocument(
            @WebParam(name = "sourceURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sourceURI,
            @WebParam(name = "targetProjectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetProjectId,
            @WebParam(name = "targetLocation", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetLocation,
            @WebParam(name = "targetName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetName,
            @WebParam(name = "targetTitle", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String targetTitle,
            @WebParam(name = "updateTitleInDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            boolean updateTitleInDocument,
            @WebParam(name = "linkRole", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            EnumOptionId linkRole,
            @WebParam(name = "derivedFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> derivedFields
    );

    // Links a revision id to a work item given by URI. The boolean result cannot be null.
    @WebResult(name = "addLinkedRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "addLinkedRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedRevision")
    @WebMethod
    @ResponseWrapper(localName = "addLinkedRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddLinkedRevisionResponse")
    public boolean addLinkedRevision(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "revisionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String revisionId
    );

    // Same as queryWorkItemsInRevision plus a resultsLimit. Because resultsLimit is a primitive
    // int, leaving it unset sends 0, not an absent element.
    @WebResult(name = "queryWorkItemsInRevisionLimitedReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWorkItemsInRevisionLimited", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInRevisionLimited")
    @WebMethod
    @ResponseWrapper(localName = "queryWorkItemsInRevisionLimitedResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInRevisionLimitedResponse")
    public java.util.List<WorkItem> queryWorkItemsInRevisionLimited(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sort,
            @WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String revision,
            @WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.util.List<java.lang.String> fields,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit
    );

    // Takes a query and a primitive int count and returns global ids as strings. As with other int
    // parameters, count is always present on the wire.
    @WebResult(name = "listAllActivitiesGlobalIdsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listAllActivitiesGlobalIds", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListAllActivitiesGlobalIds")
    @WebMethod
    @ResponseWrapper(localName = "listAllActivitiesGlobalIdsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListAllActivitiesGlobalIdsResponse")
    public java.util.List<java.lang.String> listAllActivitiesGlobalIds(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int count
    );

    // Wiki page counterpart of queryWorkItemUris, returning URIs only, with an extra primitive int
    // resultsLimit.
    @WebResult(name = "queryWikiPageUrisReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "queryWikiPageUris", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUris")
    @WebMethod
    @ResponseWrapper(localName = "queryWikiPageUrisResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisResponse")
    public java.util.List<java.lang.String> queryWikiPageUris(
            @WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String query,
            @WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String sort,
            @WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int resultsLimit
    );

    // Void operation with no WebResult, so success is signalled only by the absence of a fault.
    // The attachment is identified by the pair of work item URI and attachment id.
    @RequestWrapper(localName = "deleteAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteAttachment")
    @WebMethod
    @ResponseWrapper(localName = "deleteAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteAttachmentResponse")
    public void deleteAttachment(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "id", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String id
    );
}
