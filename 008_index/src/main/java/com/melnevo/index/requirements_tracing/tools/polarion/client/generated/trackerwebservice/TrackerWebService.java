package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedWorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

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
 * SOAP client interface of the Polarion tracker web service.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({
		// Each listed ObjectFactory registers its package's JAXB types with the binding context,
		// so every class that can appear in a request or response, such as Module, User or
		// EnumOptionId, must be reachable from one of them; removing a factory makes marshalling
		// fail for that package's types at runtime.
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
		ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class
})
public interface TrackerWebService {

	// Every operation follows the same document/literal wrapped pattern: the request and response
	// are wrapped in elements of the TrackerWebService-impl namespace, mapped to the wrapper
	// classes named in className, while the interface itself lives in the TrackerWebService
	// namespace. A new operation must name both wrapper classes and use the impl namespace for its
	// parameters and result, or JAX-WS cannot bind it.
	@WebMethod
	@RequestWrapper(localName = "getEnumOptionsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKey")
	@ResponseWrapper(localName = "getEnumOptionsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKeyResponse")
	@WebResult(name = "getEnumOptionsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<EnumOption> getEnumOptionsForKey(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String key
	);

	// This operation has no @WebResult because the response wrapper carries no return value; the
	// call blocks until the server answers and reports server faults as exceptions rather than
	// through a result.
	@WebMethod
	@RequestWrapper(localName = "updateModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateModule")
	@ResponseWrapper(localName = "updateModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateModuleResponse")
	void updateModule(
			@WebParam(name = "module", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module module
	);

	// The parameter names in0 and in1 are the wire names of the SOAP parts, so they must stay
	// exactly as written even though they say nothing about meaning; renaming the @WebParam names
	// breaks the request wrapper mapping, while the Java parameter names may change freely.
	@WebMethod
	@RequestWrapper(localName = "setResolvedComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetResolvedComment")
	@ResponseWrapper(localName = "setResolvedCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetResolvedCommentResponse")
	void setResolvedComment(
			@WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String in0,
			@WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") boolean in1
	);

	// The result is typed with the User class from the project web service types package, which is
	// why that package's ObjectFactory must also be listed above.
	@WebMethod
	@RequestWrapper(localName = "getAllowedApprovers", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedApprovers")
	@ResponseWrapper(localName = "getAllowedApproversResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedApproversResponse")
	@WebResult(name = "getAllowedApproversReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<User> getAllowedApprovers(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// Modules are referenced by their fully qualified name throughout this interface, so the type
	// is never confused with java.lang.Module, which is in scope in every Java file without an
	// import. Importing the short name would shadow that class and is best avoided.
	@WebMethod
	@RequestWrapper(localName = "queryModulesBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesBySQL")
	@ResponseWrapper(localName = "queryModulesBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesBySQLResponse")
	@WebResult(name = "queryModulesBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModulesBySQL(
			@WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sqlQuery,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// The operation name "addPlaningContraint" is spelled as the service publishes it; the
	// localName, wrapper class names and the Java method name must all keep that spelling, because
	// correcting any of them makes the request element unknown to the server.
	@WebMethod
	@RequestWrapper(localName = "addPlaningContraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddPlaningContraint")
	@ResponseWrapper(localName = "addPlaningContraintResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddPlaningContraintResponse")
	@WebResult(name = "addPlaningContraintReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	boolean addPlaningContraint(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "date", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") XMLGregorianCalendar date,
			@WebParam(name = "constraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") EnumOptionId constraint
	);

	// The attachment content is sent as a byte array inside the SOAP message, so the whole file is
	// held in memory on the client while the request is built.
	@WebMethod
	@RequestWrapper(localName = "createAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateAttachment")
	@ResponseWrapper(localName = "createAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateAttachmentResponse")
	void createAttachment(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "fileName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String fileName,
			@WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String title,
			@WebParam(name = "data", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") byte[] data
	);

	// Returns the language definitions configured for the given project.
	@WebMethod
	@RequestWrapper(localName = "getLanguageDefinitions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinitions")
	@ResponseWrapper(localName = "getLanguageDefinitionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinitionsResponse")
	@WebResult(name = "getLanguageDefinitionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<LanguageDefinition> getLanguageDefinitions(
			@WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId
	);

	// The count is sent as a plain int, so it can never be null on the wire; whether zero or a
	// negative value means "no limit" is decided by the server.
	@WebMethod
	@RequestWrapper(localName = "listGroupActivities", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivities")
	@ResponseWrapper(localName = "listGroupActivitiesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivitiesResponse")
	@WebResult(name = "listGroupActivitiesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<Activity> listGroupActivities(
			@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String uri,
			@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
			@WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") int count
	);

	// resultsLimit is likewise a primitive int that is always sent; the baselineRevision string
	// selects the historical state the query runs against.
	@WebMethod
	@RequestWrapper(localName = "queryWikiPageUrisInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisInBaseline")
	@ResponseWrapper(localName = "queryWikiPageUrisInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWikiPageUrisInBaselineResponse")
	@WebResult(name = "queryWikiPageUrisInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<String> queryWikiPageUrisInBaseline(
			@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
			@WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sort,
			@WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String baselineRevision,
			@WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") int resultsLimit
	);

	// The fields list names the work item fields the server fills in; fields left out come back
	// unset in the returned WorkItem objects, so callers must request every field they later read.
	@WebMethod
	@RequestWrapper(localName = "queryWorkItemsInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineBySQL")
	@ResponseWrapper(localName = "queryWorkItemsInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineBySQLResponse")
	@WebResult(name = "queryWorkItemsInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<WorkItem> queryWorkItemsInBaselineBySQL(
			@WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sqlQuery,
			@WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String baselineRevision,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// Returns the top-level folders of the given project.
	@WebMethod
	@RequestWrapper(localName = "getRootFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRootFolders")
	@ResponseWrapper(localName = "getRootFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRootFoldersResponse")
	@WebResult(name = "getRootFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<Folder> getRootFolders(
			@WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId
	);

	// Asks the server whether the current user may comment on the activity with the given global
	// id.
	@WebMethod
	@RequestWrapper(localName = "canCommentActivity", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCommentActivity")
	@ResponseWrapper(localName = "canCommentActivityResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCommentActivityResponse")
	@WebResult(name = "canCommentActivityReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	boolean canCommentActivity(
			@WebParam(name = "activityGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String activityGlobalId
	);

	// Returns the work items that link to the given one, the reverse of its own outgoing links.
	@WebMethod
	@RequestWrapper(localName = "getBackLinkedWorkitems", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetBackLinkedWorkitems")
	@ResponseWrapper(localName = "getBackLinkedWorkitemsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetBackLinkedWorkitemsResponse")
	@WebResult(name = "getBackLinkedWorkitemsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<LinkedWorkItem> getBackLinkedWorkitems(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// The wire name here is "projectID" with a capital D, unlike "projectId" in other operations;
	// the Java parameter was renamed to projectId, but the @WebParam name must keep the server's
	// casing.
	@WebMethod
	@RequestWrapper(localName = "getAllEnumOptionIdsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForKey")
	@ResponseWrapper(localName = "getAllEnumOptionIdsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForKeyResponse")
	@WebResult(name = "getAllEnumOptionIdsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<EnumOptionId> getAllEnumOptionIdsForKey(
			@WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId,
			@WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String key
	);

	// Returns the work item as it was at the given revision, in contrast to the current state
	// returned by queryWorkItems.
	@WebMethod
	@RequestWrapper(localName = "getWorkItemByUriInRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevision")
	@ResponseWrapper(localName = "getWorkItemByUriInRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevisionResponse")
	@WebResult(name = "getWorkItemByUriInRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	WorkItem getWorkItemByUriInRevision(
			@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String uri,
			@WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String revision
	);

	// As with the baseline variant, only the fields named in the fields list are populated in each
	// returned WorkItem; the sort string is passed through unchanged to the server.
	@WebMethod
	@RequestWrapper(localName = "queryWorkItems", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItems")
	@ResponseWrapper(localName = "queryWorkItemsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsResponse")
	@WebResult(name = "queryWorkItemsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<WorkItem> queryWorkItems(
			@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
			@WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sort,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// The returned string is the server's result for the created item; the WorkItem passed in is
	// only the content of the request and is not updated with any value the server assigns.
	@WebMethod
	@RequestWrapper(localName = "createWorkItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItem")
	@ResponseWrapper(localName = "createWorkItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItemResponse")
	@WebResult(name = "createWorkItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	String createWorkItem(
			@WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") WorkItem content
	);

	// Triggers the server-side suspect marking for links of the given work item; the client
	// receives no result.
	@WebMethod
	@RequestWrapper(localName = "doAutoSuspect", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoSuspect")
	@ResponseWrapper(localName = "doAutoSuspectResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoSuspectResponse")
	void doAutoSuspect(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// Returns the custom field types that apply to the given work item.
	@WebMethod
	@RequestWrapper(localName = "getCustomFieldTypes", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldTypes")
	@ResponseWrapper(localName = "getCustomFieldTypesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldTypesResponse")
	@WebResult(name = "getCustomFieldTypesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<CustomFieldType> getCustomFieldTypes(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

}
