/*
 * Declares the Java face of the tracker SOAP port as one annotated interface. A Jakarta XML Web
 * Services runtime builds a proxy for it. Each call is marshalled into the request element named
 * by @RequestWrapper, with one child per @WebParam, and the reply is unmarshalled from the
 * @ResponseWrapper class into the declared return type. Data objects come from the
 * trackerwebservice_types, projectwebservice_types and types packages, and the per-operation
 * wrapper classes live in trackerwebservice_impl. The interface holds no state and enforces no
 * call order; the URIs, ids and revision strings returned by query, create and list operations are
 * what callers pass into the fetch, update, link and delete operations.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ActivitySource;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Category;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Change;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedResource;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedWorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.PdfProperties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.TimePoint;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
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
 * SOAP client interface of the Polarion tracker web service.
 */
@WebService(targetNamespace = "http://ws.polarion.com/TrackerWebService", name = "TrackerWebService")
@XmlSeeAlso({
		// @XmlSeeAlso hands these five ObjectFactory classes to the JAXB context that the runtime
		// builds for the port, so the types those factories know can be marshalled even where no
		// method signature names them. The unqualified ObjectFactory.class resolves to this
		// package's own factory, because nothing here imports another class of that name. Dropping
		// an entry removes from the context the types that are reachable only through that
		// factory. A new data type placed in a package not listed here would not join the context
		// through this annotation.
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class,
		ObjectFactory.class,
		com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class
})
public interface TrackerWebService {

	// The call is sent as a getEnumOptionsForKey element in the -impl namespace and built through
	// the GetEnumOptionsForKey wrapper. The Java argument workitemUri goes on the wire as
	// workitemURI, because the @WebParam name decides the element, not the Java parameter name.
	// The result is read from getEnumOptionsForKeyReturn in the response wrapper. This variant
	// scopes the lookup to one work item. getAllEnumOptionsForKey asks by project id and key,
	// getEnumOptionsForId takes an enum id, and getFilteredEnumOptionsForKey adds a filter string.
	// Renaming the Java parameter changes nothing on the wire, but editing the annotation's name
	// changes the request the server receives.
	@WebMethod
	@RequestWrapper(localName = "getEnumOptionsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKey")
	@ResponseWrapper(localName = "getEnumOptionsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetEnumOptionsForKeyResponse")
	@WebResult(name = "getEnumOptionsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<EnumOption> getEnumOptionsForKey(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String key
	);

	// Takes a whole Module object and returns nothing. With no @WebResult, the
	// updateModuleResponse wrapper carries no value, so success shows only as a normal return. No
	// checked exceptions are declared, so a server fault reaches the caller as an unchecked JAX-WS
	// exception. The type is written fully qualified because the bare name Module, with no import,
	// would resolve to java.lang.Module. A Module to send can be fetched first through
	// getModuleByUri, getModuleByLocation or one of the module queries. This signature does not
	// say how the server treats fields left unset in the object.
	@WebMethod
	@RequestWrapper(localName = "updateModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateModule")
	@ResponseWrapper(localName = "updateModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateModuleResponse")
	void updateModule(
			@WebParam(name = "module", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module module
	);

	// The wire parameters are literally in0 and in1, so only position and type tell them apart: a
	// String followed by a primitive boolean, which always has a value and cannot be left out. The
	// read side is isResolvedComment, whose javadoc documents its own in0 as the URI of an
	// existing comment or reply. This call returns nothing, so a caller that needs to confirm the
	// new state must call isResolvedComment afterwards. Example: setResolvedComment(c, true) sends
	// in0=c and in1=true inside a setResolvedComment element, and the empty
	// setResolvedCommentResponse only signals completion.
	@WebMethod
	@RequestWrapper(localName = "setResolvedComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetResolvedComment")
	@ResponseWrapper(localName = "setResolvedCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetResolvedCommentResponse")
	void setResolvedComment(
			@WebParam(name = "in0", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String in0,
			@WebParam(name = "in1", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") boolean in1
	);

	// Returns User objects from the projectwebservice_types package, which is where the User
	// import at the top points. The Java parameter workitemUri maps to the wire name workitemURI.
	// The approval operations on one work item are addApprovee, removeApprovee and editApproval.
	// They take approvee ids as plain strings, not User objects, so a caller that picks one of
	// these users must pass an id string. This signature does not say which User property supplies
	// that id. createWorkRecord and createWorkRecordWithTypeAndComment are the other methods here
	// that take a User.
	@WebMethod
	@RequestWrapper(localName = "getAllowedApprovers", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedApprovers")
	@ResponseWrapper(localName = "getAllowedApproversResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllowedApproversResponse")
	@WebResult(name = "getAllowedApproversReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<User> getAllowedApprovers(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// Sends an SQL text and a field list, and reads Module objects from queryModulesBySQLReturn.
	// Other methods here document an empty field list as meaning every field, but this one carries
	// no such note. As far as this signature goes, the size of the reply is bounded only by the
	// query, since there is no results limit parameter. queryModuleUrisBySQL returns only URIs for
	// an SQL query. queryModulesInBaselineBySQL adds a baseline revision, and queryModules is the
	// query-string variant that does take a resultsLimit.
	@WebMethod
	@RequestWrapper(localName = "queryModulesBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesBySQL")
	@ResponseWrapper(localName = "queryModulesBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryModulesBySQLResponse")
	@WebResult(name = "queryModulesBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModulesBySQL(
			@WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sqlQuery,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// Sends workitemURI, a date as XMLGregorianCalendar and a constraint as EnumOptionId, and
	// returns the boolean read from addPlaningContraintReturn. The request element, the wrapper
	// class names and the result name are what the server matches, so each must stay character for
	// character as written. The removal counterpart, removePlaningConstraint, is spelled
	// differently and takes the same three wire parameters. The Java parameter workitemUri is the
	// wire element workitemURI. The date travels in the XML form produced from the
	// XMLGregorianCalendar, so its time zone and precision are whatever the caller set on that
	// object.
	@WebMethod
	@RequestWrapper(localName = "addPlaningContraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddPlaningContraint")
	@ResponseWrapper(localName = "addPlaningContraintResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddPlaningContraintResponse")
	@WebResult(name = "addPlaningContraintReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	boolean addPlaningContraint(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "date", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") XMLGregorianCalendar date,
			@WebParam(name = "constraint", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") EnumOptionId constraint
	);

	// Uploads a file's whole content as one byte array. JAXB encodes byte[] as base64 text inside
	// the request by default, so the message grows to about four thirds of the file size, and the
	// whole file must sit in memory on the client. Example: a 3,000,000-byte file becomes
	// 4,000,000 base64 characters. The call returns nothing, so the id of the new attachment is
	// not handed back, yet updateAttachment, deleteAttachment and getAttachment all take such an
	// id. fileName and title travel as separate strings, and workitemUri travels as workitemURI.
	@WebMethod
	@RequestWrapper(localName = "createAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateAttachment")
	@ResponseWrapper(localName = "createAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateAttachmentResponse")
	void createAttachment(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri,
			@WebParam(name = "fileName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String fileName,
			@WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String title,
			@WebParam(name = "data", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") byte[] data
	);

	// Returns a project's language definitions as a list read from getLanguageDefinitionsReturn.
	// getLanguageDefinition fetches one definition by project id and language string, and
	// getDefaultLanguageDefinition returns a single definition for the project. The localized work
	// item methods, such as getLocalizedWorkItemTitle, setLocalizedWorkItemTitle and the
	// description pair, also take a language string. The javadoc on
	// getLocalizedWorkItemDescriptionField shows that string in the form xx_XX. An empty list is a
	// reply this signature does not rule out.
	@WebMethod
	@RequestWrapper(localName = "getLanguageDefinitions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinitions")
	@ResponseWrapper(localName = "getLanguageDefinitionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLanguageDefinitionsResponse")
	@WebResult(name = "getLanguageDefinitionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<LanguageDefinition> getLanguageDefinitions(
			@WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId
	);

	// Returns Activity objects for the group given by uri, filtered by query and capped by count.
	// count is a primitive int, so some value is always sent. listGroupActivitiesGlobalIds takes
	// the same three wire parameters but returns only global id strings; its javadoc describes uri
	// as the URI of any activity of a work item and count as the number of results. Fetching ids
	// first and then calling getActivityByGlobalId resolves them one round trip at a time, whereas
	// this method returns whole objects in one response. Example: count 50 asks the server for
	// fifty activities.
	@WebMethod
	@RequestWrapper(localName = "listGroupActivities", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivities")
	@ResponseWrapper(localName = "listGroupActivitiesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListGroupActivitiesResponse")
	@WebResult(name = "listGroupActivitiesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<Activity> listGroupActivities(
			@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String uri,
			@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
			@WebParam(name = "count", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") int count
	);

	// Returns wiki page URIs, not pages, for the given baseline revision, ordered by sort and
	// limited by resultsLimit. resultsLimit is a primitive int that cannot be omitted.
	// getWikiPageByUri and getWikiPageByUriWithFields load pages from such URIs, but they take no
	// revision argument. queryWikiPagesInBaseline returns the pages themselves in one call with a
	// field list. The SQL counterpart is queryWikiPageUrisInBaselineBySQL. baselineRevision is a
	// plain string; Baseline objects themselves are handled by queryBaselines, createBaseline,
	// updateBaseline and deleteBaseline.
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

	// Runs an SQL text against the given baseline revision and returns WorkItem objects limited to
	// the listed fields. All three arguments are references and travel as sqlQuery,
	// baselineRevision and fields. The same SQL without a baseline goes to queryWorkItemsBySQL.
	// URIs only, in a baseline, come from queryWorkItemUrisInBaselineBySQL. The javadoc on
	// queryWorkItemUrisBySQL restricts that method to workspace administrators and says its query
	// must return wi_id and wi_uri; nothing here states whether the same rules apply to this
	// operation.
	@WebMethod
	@RequestWrapper(localName = "queryWorkItemsInBaselineBySQL", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineBySQL")
	@ResponseWrapper(localName = "queryWorkItemsInBaselineBySQLResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsInBaselineBySQLResponse")
	@WebResult(name = "queryWorkItemsInBaselineBySQLReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<WorkItem> queryWorkItemsInBaselineBySQL(
			@WebParam(name = "sqlQuery", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sqlQuery,
			@WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String baselineRevision,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// Returns the root folders of one project. getFolders also takes just a project id,
	// getChildFolders takes a project id and a parent folder id, getFolder looks one folder up by
	// name, and createFolder takes a parent name, name and title and returns a Folder. A walk down
	// a project's folder tree can start here and continue through getChildFolders. The Folder type
	// is not shown, so which of its properties to pass as parentFolderId is not fixed by this
	// interface. getFolderForURI goes the other way, from an object URI to a Folder.
	@WebMethod
	@RequestWrapper(localName = "getRootFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRootFolders")
	@ResponseWrapper(localName = "getRootFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRootFoldersResponse")
	@WebResult(name = "getRootFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<Folder> getRootFolders(
			@WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId
	);

	// Takes an activity global id and returns the primitive boolean read from
	// canCommentActivityReturn. canCurrentUserAddCommentToActivity takes the same single parameter
	// under the same wire name, activityGlobalId, and nothing in this interface says how the two
	// differ. The write operation is addCommentToActivity, which takes the global id plus a Text
	// body and returns nothing. Global ids of this kind come back from
	// listProjectActivitiesGlobalIds, listGroupActivitiesGlobalIds and listAllActivitiesGlobalIds.
	@WebMethod
	@RequestWrapper(localName = "canCommentActivity", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCommentActivity")
	@ResponseWrapper(localName = "canCommentActivityResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CanCommentActivityResponse")
	@WebResult(name = "canCommentActivityReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	boolean canCommentActivity(
			@WebParam(name = "activityGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String activityGlobalId
	);

	// Takes one work item URI, Java name workitemUri and wire name workitemURI, and returns
	// LinkedWorkItem objects; no other method in this interface returns that type. The lowercase i
	// in Workitems belongs to the operation name and the wrapper class names, so it must stay as
	// written. Links are created and removed through addLinkedItem, addLinkedItemWithRev,
	// removeLinkedItem and the externally linked pair addExternallyLinkedItem and
	// removeExternallyLinkedItem. getLinkedResources returns a different type, LinkedResource, for
	// the same kind of argument.
	@WebMethod
	@RequestWrapper(localName = "getBackLinkedWorkitems", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetBackLinkedWorkitems")
	@ResponseWrapper(localName = "getBackLinkedWorkitemsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetBackLinkedWorkitemsResponse")
	@WebResult(name = "getBackLinkedWorkitemsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<LinkedWorkItem> getBackLinkedWorkitems(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// Returns EnumOptionId values, not full EnumOption objects, for a project and a key. The Java
	// projectId travels as projectID, with a capital D, and that spelling is the one the request
	// carries. getAllEnumOptionsForKey takes the same two wire parameters but returns EnumOption.
	// getAllEnumOptionIdsForId takes an enum id instead of a key, and
	// getAvailableEnumOptionIdsForKey is scoped to one work item. EnumOptionId is the type this
	// interface takes wherever it asks for a role, type, status or constraint, as in
	// addLinkedItem, editApproval or createModule.
	@WebMethod
	@RequestWrapper(localName = "getAllEnumOptionIdsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForKey")
	@ResponseWrapper(localName = "getAllEnumOptionIdsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAllEnumOptionIdsForKeyResponse")
	@WebResult(name = "getAllEnumOptionIdsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<EnumOptionId> getAllEnumOptionIdsForKey(
			@WebParam(name = "projectID", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String projectId,
			@WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String key
	);

	// Reads one work item at the given revision string; both parameters are references, named uri
	// and revision on the wire. getWorkItemByUriInRevisionWithFields adds a keys list to restrict
	// the returned fields, and getWorkItemByUri takes no revision at all. getRevisions,
	// queryRevisionUris and queryRevisions return revision information in other forms, but this
	// interface does not fix the revision string format the server expects here. A null result is
	// not ruled out by the signature, so callers should not assume a WorkItem is always present.
	@WebMethod
	@RequestWrapper(localName = "getWorkItemByUriInRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevision")
	@ResponseWrapper(localName = "getWorkItemByUriInRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevisionResponse")
	@WebResult(name = "getWorkItemByUriInRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	WorkItem getWorkItemByUriInRevision(
			@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String uri,
			@WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String revision
	);

	// Sends a query string, a sort string and a field list, and returns every WorkItem the server
	// sends back for them, since there is no limit parameter. queryWorkItemsLimited adds
	// resultsLimit. queryWorkItemUris and queryWorkItemUrisLimited return only URIs.
	// getWorkItemsCount returns only the number of matches for a query string, so a caller can
	// check the size before fetching. The javadoc on queryRevisionUris describes sort as a sort-by
	// clause for that method; nothing here documents the format for this one.
	@WebMethod
	@RequestWrapper(localName = "queryWorkItems", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItems")
	@ResponseWrapper(localName = "queryWorkItemsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsResponse")
	@WebResult(name = "queryWorkItemsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<WorkItem> queryWorkItems(
			@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String query,
			@WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String sort,
			@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") List<String> fields
	);

	// Sends one WorkItem as the content element and returns the String read from
	// createWorkItemReturn, the only value the server hands back. A caller that needs to refer to
	// the new item again must keep that string. createWorkItemInModule creates inside a module
	// under an optional parent work item URI and also returns a String. updateWorkItem later takes
	// a WorkItem as content in the same way, and deleteWorkItem takes a URI. Which WorkItem fields
	// must be set before the call is decided by the server, not by this interface.
	@WebMethod
	@RequestWrapper(localName = "createWorkItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItem")
	@ResponseWrapper(localName = "createWorkItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItemResponse")
	@WebResult(name = "createWorkItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	String createWorkItem(
			@WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") WorkItem content
	);

	// Takes only a work item URI, sent as workitemURI, and returns nothing: with no @WebResult,
	// the response wrapper carries no value. doAutoassign has the same shape, a single workitemURI
	// and void. Because neither reports what it changed, reading the work item again through
	// getWorkItemByUri or a WithFields variant is the way to see the effect. Server faults arrive
	// as unchecked JAX-WS exceptions, since no checked exceptions are declared.
	@WebMethod
	@RequestWrapper(localName = "doAutoSuspect", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoSuspect")
	@ResponseWrapper(localName = "doAutoSuspectResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoSuspectResponse")
	void doAutoSuspect(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

	// Returns the CustomFieldType list for one work item URI; workitemUri goes on the wire as
	// workitemURI. getCustomFieldType returns one type by work item and key.
	// getDefinedCustomFieldTypes and getDefinedCustomFieldType ask by project id and type id
	// rather than by work item. getCustomFieldKeys returns just the key strings for a work item,
	// and getCustomField and setCustomField read and write one field's value through a CustomField
	// object.
	@WebMethod
	@RequestWrapper(localName = "getCustomFieldTypes", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldTypes")
	@ResponseWrapper(localName = "getCustomFieldTypesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCustomFieldTypesResponse")
	@WebResult(name = "getCustomFieldTypesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	List<CustomFieldType> getCustomFieldTypes(
			@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl") String workitemUri
	);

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

    // Takes no arguments, so the GetOneDayLength request wrapper carries no child elements, and
    // returns a primitive long read from getOneDayLengthReturn. The unit of that long is not
    // stated in this interface. getDurationHours is the other time-related helper here: it takes a
    // duration string and returns a float. Because the result is a primitive, the Java side has no
    // null to signal an absent value.
    @WebMethod
    @WebResult(name = "getOneDayLengthReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getOneDayLength", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetOneDayLength")
    @ResponseWrapper(localName = "getOneDayLengthResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetOneDayLengthResponse")
    long getOneDayLength();


    // Takes no arguments and returns the ActivitySource list from listActivitySourcesReturn. The
    // ActivitySource type appears in no other signature in this interface. The activity listing
    // operations, such as listProjectActivities, listAllActivities and their GlobalIds variants,
    // take a query string and a count rather than a source object, so any link between sources and
    // those queries has to be expressed inside the query text.
    @WebMethod
    @WebResult(name = "listActivitySourcesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "listActivitySources", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListActivitySources")
    @ResponseWrapper(localName = "listActivitySourcesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ListActivitySourcesResponse")
    List<ActivitySource> listActivitySources();


    // Takes no arguments and returns the primitive boolean read from isHistoryAvailableReturn. The
    // history-related operations that a caller might guard with this check include
    // generateHistory, getRevisions and getWorkItemByUriInRevision; this interface does not tie
    // them to the flag, so the guard is up to the caller.
    @WebMethod
    @WebResult(name = "isHistoryAvailableReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "isHistoryAvailable", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsHistoryAvailable")
    @ResponseWrapper(localName = "isHistoryAvailableResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.IsHistoryAvailableResponse")
    boolean isHistoryAvailable();


    // Returns Module objects matching a query string, ordered by sort, limited to the listed
    // fields and capped by resultsLimit, which is a primitive int and so always sent.
    // queryModuleUris returns URIs for the same query, sort and limit without a field list.
    // queryModulesInBaseline adds a baseline revision, and queryModulesBySQL swaps the query
    // string for SQL and drops the limit. The result type is written fully qualified so that it
    // does not resolve to java.lang.Module.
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


    // Returns Baseline objects matching a query string in the order given by sort; there is no
    // field list and no limit parameter. createBaseline makes a baseline from a project id, name,
    // description and revision, updateBaseline sends a modified Baseline back, and deleteBaseline
    // takes a baseline URI. The baseline-revision parameters elsewhere are plain strings, and the
    // Baseline type is not shown, so which of its properties fills them is not fixed here.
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


    // Sends SQL text and a field list and returns WorkItem objects. The javadoc on
    // queryWorkItemUrisBySQL limits that URI-only counterpart to workspace administrators and says
    // its query must return wi_id and wi_uri; this signature states nothing of the sort for
    // itself. The baseline form is queryWorkItemsInBaselineBySQL, which inserts baselineRevision
    // between the same two parameters. Both parameters are references, sent as sqlQuery and
    // fields.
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

    // Returns the WikiPage objects of one space in one project, with no field selection.
    // getWikiPagesWithFields takes the same two parameters plus a field list, and its javadoc says
    // an empty list asks for everything. getWikiPageUris returns only URIs for the same pair, and
    // getWikiSpaces lists the space names of a project, which are what spaceId takes here. The
    // javadocs nearby give samples of a project id and a space id in separate strings.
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


    // Runs SQL text against a baseline revision and returns WikiPage objects restricted to the
    // listed fields. The parameter order, sqlQuery then baselineRevision then fields, matches
    // queryWorkItemsInBaselineBySQL and queryModulesInBaselineBySQL, so the three can be called in
    // the same way. queryWikiPagesBySQL is the non-baseline form, and
    // queryWikiPageUrisInBaselineBySQL returns URIs only.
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

    // Returns the Module objects at one location in one project, with no field selection.
    // getModulesWithFields adds a field list, getModuleUris returns URIs for the same pair, and
    // getModulesSubFolders returns subfolder names as strings for the same pair. Feeding those
    // names back as the location here is one way to walk the module tree; the format of a location
    // string is not defined by this interface.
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


    // Returns WikiPage objects for a baseline revision, using the query, sort, field list and
    // results limit. resultsLimit is a primitive int and is always sent.
    // queryWikiPageUrisInBaseline takes the same arguments without fields and returns URIs.
    // queryWikiPagesInBaselineBySQL is the SQL variant, and queryWikiPages is the same shape
    // without a baseline revision. The five parameters are positional in Java, and the two Strings
    // query and sort sit next to each other, so swapping them compiles without error but sends the
    // wrong elements.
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


    // Returns Module objects at one project location with a field list; getModules is the same
    // call without fields. The javadoc on getModuleByLocationWithFields says an empty list asks
    // for everything; this method carries no such note. The result type is written fully qualified
    // to avoid java.lang.Module. The other Module lookups by location are getModuleByLocation and
    // getModuleByLocationWithFields, which return a single Module.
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


    // Fetches one WikiPage by its URI, with no field list and no revision. Its URIs come from
    // getWikiPageUris, queryWikiPageUris, queryWikiPageUrisBySQL and the baseline URI queries.
    // getWikiPageByUriWithFields restricts the returned fields. Because no revision is sent, a URI
    // taken from a baseline query is read here without any baseline context.
    @WebMethod
    @WebResult(name = "getWikiPageByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWikiPageByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUri")
    @ResponseWrapper(localName = "getWikiPageByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWikiPageByUriResponse")
    WikiPage getWikiPageByUri(
            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String uri
    );

    // Returns Folder objects for one project id. getRootFolders takes the same single parameter
    // and returns the same type, and nothing in this interface says how the two results differ.
    // getChildFolders goes one level down from a parent folder id. createFolder returns the Folder
    // it sends back, and getFolder looks one up by name.
    @WebMethod
    @WebResult(name = "getFoldersReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getFolders", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFolders")
    @ResponseWrapper(localName = "getFoldersResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetFoldersResponse")
    List<Folder> getFolders(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String projectId
    );

    // Sends a work item URI and a primitive int action id and returns nothing, so the transition's
    // result must be read back, for example through getWorkItemByUri. The Java name workItemUri
    // maps to the wire name workitemURI. getAvailableActions and getUnavailableActions return
    // WorkflowAction lists for the same item, and getInitialWorkflowAction and
    // getInitialWorkflowActionForProjectAndType return one WorkflowAction. The WorkflowAction type
    // is not shown, so which of its properties supplies actionId is not fixed here.
    @WebMethod
    @RequestWrapper(localName = "performWorkflowAction", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.PerformWorkflowAction")
    @ResponseWrapper(localName = "performWorkflowActionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.PerformWorkflowActionResponse")
    void performWorkflowAction(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            String workItemUri,
            @WebParam(name = "actionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            int actionId
    );

    // Sends projectId, parentName, name and title as four positional Strings and returns the
    // Folder read from createFolderReturn. Because all four share one type, the compiler cannot
    // catch a swapped pair; the order on the wire follows the @WebParam order shown. getFolder
    // looks a folder up by project id and folder name, so the name passed here is the key for a
    // later getFolder call.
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

    // The annotations appear in a different order from the methods above, which makes no
    // difference in Java. The fully qualified java.util.List and java.lang.String are the same
    // types as the imported ones. The call returns every work item URI for a query string in sort
    // order, with no limit parameter. queryWorkItemUrisLimited adds resultsLimit, and
    // queryWorkItemUrisInBaseline and queryWorkItemUrisInBaselineLimited add a baseline revision.
    // getWorkItemsCount returns only the number of matches for a query.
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

    // Sends a work item URI and an assignee id string and returns the primitive boolean from
    // removeAssigneeReturn. The counterpart addAssignee takes the same two wire parameters and
    // also returns a boolean. getAllowedAssignees returns User objects, but these two calls take a
    // plain id string, so a caller has to take an id from wherever its User data keeps one.
    // doAutoassign is a separate operation that takes only the work item URI.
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

    // Reads one work item by URI, restricted to the field names in keys; the wire element is keys,
    // not fields, unlike most field lists in this interface. getWorkItemByUri reads without
    // restriction. getWorkItemByIdsWithFields does the same lookup by project id and work item id,
    // and its javadoc describes keys as the list of field names to read.
    // getWorkItemByUriInRevisionWithFields adds a revision string.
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

    // Returns a project's Category objects. addCategory and removeCategory change one work item's
    // categories by work item URI and category id string, and each returns a boolean. The Category
    // type is not shown, so which of its properties supplies categoryId for those calls is not
    // fixed by this interface.
    @WebResult(name = "getCategoriesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getCategories", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCategories")
    @WebMethod
    @ResponseWrapper(localName = "getCategoriesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetCategoriesResponse")
    public java.util.List<Category> getCategories(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId
    );

    // Returns one CustomFieldType for a work item URI and a field key. The key strings for a work
    // item come from getCustomFieldKeys. getCustomFieldTypes returns all the types for the item in
    // one call. getDefinedCustomFieldType asks for the same kind of object by project id, type id
    // and key instead of by work item.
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

    // Returns custom field key strings by project id and type id, both sent with a capital D as
    // projectID and typeID. The javadoc on getDefinedCustomFieldTypes shows typeID in the form
    // name:Requirement. getCustomFieldKeys returns keys for one work item URI instead. A key from
    // here can be passed to getDefinedCustomFieldType together with the same project id and type
    // id.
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

    // Returns WorkItem objects for a query at a given revision, ordered by sort and restricted to
    // fields. There is no limit parameter; queryWorkItemsInRevisionLimited appends resultsLimit
    // after the same four arguments. Here the argument is a repository revision string, sent as
    // revision. The Baseline family instead uses baselineRevision.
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

    // Fetches one WikiPage by URI with a field list; getWikiPageByUri omits the list. The javadoc
    // on getWikiPagesWithFields says an empty list asks for everything, but nothing here repeats
    // that for this method. No revision is sent, so this reads the page by URI alone.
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

    // Returns one LanguageDefinition for a project id and a language string.
    // getLanguageDefinitions returns them all for the project, and getDefaultLanguageDefinition
    // returns one without a language argument. The language string is the same kind taken by the
    // localized title and description getters and setters.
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

    // Creates a module from seven positional arguments and returns the String read from
    // createModuleReturn. allowedWITypes is a list of EnumOptionId and structureLinkRole a single
    // EnumOptionId. parentToChild is a primitive boolean, so some value is always sent.
    // homePageContent is a plain String. createDocument takes a title instead of parentToChild and
    // returns a String the same way. moduleName and homePageContent are separated by other types,
    // but projectId, location and moduleName are three adjacent Strings that the compiler cannot
    // tell apart.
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

    // Returns document space names for one project id as plain strings. getWikiSpaces has the same
    // shape for wiki spaces. Space strings of this kind fill the location argument of the module
    // and document operations, such as getModules, getModuleUris and createDocument; this
    // interface does not define how a space name and a location relate.
    @WebResult(name = "getDocumentSpacesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getDocumentSpaces", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDocumentSpaces")
    @WebMethod
    @ResponseWrapper(localName = "getDocumentSpacesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetDocumentSpacesResponse")
    public java.util.List<java.lang.String> getDocumentSpaces(
            @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String projectId
    );

    // Moves a work item into a module under an optional parent URI at an int position. The wire
    // name here is workItemURI, with a capital I, unlike the workitemURI used by most other
    // methods; that spelling must be kept. moveWorkItemToDocument takes the same four plus a
    // primitive boolean, retainDocumentFlow. The call returns nothing, so getModuleWorkItemUris is
    // how the new order can be checked. position is a primitive int and cannot be left unset.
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

    // Reuses a source document into a target project, location and name, and returns the String
    // read from reuseDocumentReturn. targetTitle comes with a primitive boolean,
    // updateTitleInDocument, that is always sent. linkRole is an EnumOptionId, and derivedFields
    // is a list of field names. reuseModule sends the same wire name derivedFields from its Java
    // lockFields parameter. updateDerivedDocument and updateDerivedModule take the resulting URI
    // and a revision string.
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

    // Sends a work item URI and a revision id string and returns the primitive boolean from
    // addLinkedRevisionReturn. removeLinkedRevision undoes the link with the same wire parameters.
    // addExternalLinkedRevision and removeExternalLinkedRevision add a repositoryName between the
    // two. getWorkItemsLinkedToRevision and its WithFields form go from a revision URI back to the
    // linked work items.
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

    // Same query, sort, revision and fields as queryWorkItemsInRevision, plus resultsLimit as a
    // trailing primitive int. Example: resultsLimit 100 asks the server for a hundred WorkItem
    // objects in sort order at that revision. The fully qualified java.util.List and
    // java.lang.String are the same types as the imported ones used elsewhere.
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

    // Returns activity global id strings for a query, capped by a primitive int count.
    // listAllActivities takes the same two parameters and returns full Activity objects.
    // getActivityByGlobalId resolves one id to an Activity, and addCommentToActivity and the two
    // can-comment checks take such ids. listProjectActivitiesGlobalIds adds a project id ahead of
    // the same pair.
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

    // Returns wiki page URIs for a query string in sort order, capped by resultsLimit, which is a
    // primitive int and always sent. queryWikiPages returns the pages themselves and adds a field
    // list before the limit. queryWikiPageUrisInBaseline inserts baselineRevision before the
    // limit, and queryWikiPageUrisBySQL is the SQL variant, which has no limit.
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

    // Removes an attachment from a work item by the item URI and the attachment id, and returns
    // nothing. createAttachment does not return that id, so the caller has to get it another way
    // before this call. updateAttachment and getAttachment take the same pair. Server faults
    // arrive as unchecked JAX-WS exceptions.
    @RequestWrapper(localName = "deleteAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteAttachment")
    @WebMethod
    @ResponseWrapper(localName = "deleteAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DeleteAttachmentResponse")
    public void deleteAttachment(
            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI,
            @WebParam(name = "id", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String id
    );

    // The five wire parameters are named in0 to in4, so their meaning rests on position and type
    // alone: String, String, EnumOptionId, String, primitive boolean. addLinkedItem's three
    // parameters, workitemURI, linkedWorkitemURI and role, have the same types as in0 to in2.
    // Nothing in this interface documents in3 or in4. The boolean in4 is always sent. The result
    // is read from addLinkedItemWithRevReturn.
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

    // Returns the Folder objects under one parent folder id in a project; both arguments are
    // Strings. getRootFolders returns the top level for the same project, so a tree walk calls
    // this once per folder id found. Passing an id that is not a folder of that project is not
    // ruled out by the signature.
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

    // Returns WorkItem objects linked to a revision URI. The second argument travels with the wire
    // name in1, and this interface does not document it. getWorkItemsLinkedToRevision takes only
    // the revision URI. addLinkedRevision and addExternalLinkedRevision are the operations that
    // create such links from the work item side, by revision id.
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

    // Returns a list of Change objects for one work item URI. ignoredFields is a list of field
    // names, and fieldOrder is a second list of strings. The Change type appears in no other
    // signature in this interface. isHistoryAvailable, which takes no arguments and returns a
    // boolean, is the related check.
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

    // Links workitemURI to linkedWorkitemURI with an EnumOptionId role and returns the primitive
    // boolean from addLinkedItemReturn. removeLinkedItem takes the same three values, though its
    // second wire parameter is named linkedItemURI rather than linkedWorkitemURI.
    // addExternallyLinkedItem and removeExternallyLinkedItem use linkedExternalWorkitemURI
    // instead. addLinkedOslcItem adds a label after the role.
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

    // Returns WorkItem objects for a query at a baseline revision, ordered by sort and restricted
    // to fields, with no limit parameter. queryWorkItemsInBaselineLimited appends resultsLimit.
    // queryWorkItemUrisInBaseline returns only URIs for the same first three arguments.
    // queryWorkItemsInBaselineBySQL is the SQL form.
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

    // Sends a work item URI and an assignee id string and returns the primitive boolean from
    // addAssigneeReturn. removeAssignee undoes it with the same wire parameters.
    // getAllowedAssignees lists User objects that may be assigned; its javadoc says workflow role
    // limits can narrow that list. doAutoassign is the variant that takes no assignee id.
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

    // Reads one work item by URI with no field restriction and no revision.
    // getWorkItemByUriWithFields narrows the fields through a keys list.
    // getWorkItemByUriInRevision reads a past revision, and getWorkItemById looks the item up by
    // project id and work item id instead of by URI.
    @WebMethod
    @ResponseWrapper(localName = "getWorkItemByUriResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriResponse")
    @WebResult(name = "getWorkItemByUriReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getWorkItemByUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUri")
    public WorkItem getWorkItemByUri(

            @WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String uri
    );

    // Creates a document from seven positional arguments and returns the String read from
    // createDocumentReturn. Four of them are adjacent Strings: projectId, location, documentName
    // and documentTitle. allowedWITypes is a list of EnumOptionId, structureLinkRole a single
    // EnumOptionId, and homePageContent a String. createModule has no title argument but adds a
    // primitive boolean, parentToChild. createDocumentComment and createDocumentCommentReferringWI
    // take a document URI.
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

    // Returns module URIs at one location in a project, as plain strings. getModules and
    // getModulesWithFields return the Module objects for the same pair. getModuleByUri and
    // getModuleByUriWithFields load single modules from these URIs, and getModuleWorkItemUris
    // lists the work items inside one.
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

    // Returns LinkedResource objects for one work item URI. No other method in this interface
    // returns LinkedResource. getBackLinkedWorkitems returns LinkedWorkItem for the same kind of
    // argument.
    @WebMethod
    @ResponseWrapper(localName = "getLinkedResourcesResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLinkedResourcesResponse")
    @WebResult(name = "getLinkedResourcesReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
    @RequestWrapper(localName = "getLinkedResources", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetLinkedResources")
    public java.util.List<LinkedResource> getLinkedResources(

            @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            java.lang.String workitemURI
    );

    // Returns EnumOptionId values for a work item URI and an enum id.
    // getAvailableEnumOptionIdsForKey takes a key in place of the enum id.
    // getAllEnumOptionIdsForId asks by project id rather than by work item, and
    // getEnumOptionsForId returns full EnumOption objects for the same pair as this method.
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

    // Runs SQL text and returns WikiPage objects restricted to fields, with no limit.
    // queryWikiPageUrisBySQL returns URIs; its javadoc restricts it to workspace administrators
    // and expects the query to select wp_uri. queryWikiPagesInBaselineBySQL inserts a baseline
    // revision between the same two parameters.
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

    // Takes the same three wire parameters as addPlaningContraint, the work item URI, an
    // XMLGregorianCalendar date and an EnumOptionId constraint, and returns the primitive boolean
    // from removePlaningConstraintReturn. The two operation names are spelled differently, and
    // each must stay exactly as written.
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

    // Sends a whole Baseline and returns nothing: with no @WebResult, the response wrapper carries
    // no value. A Baseline to send comes from queryBaselines or createBaseline. deleteBaseline
    // takes a baseline URI instead of an object.
    @WebMethod
    @ResponseWrapper(localName = "updateBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateBaselineResponse")
    @RequestWrapper(localName = "updateBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateBaseline")
    public void updateBaseline(

            @WebParam(name = "baseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
            Baseline baseline
    );

    // Sets the approval status of one approvee on a work item, passing the approvee id as a string
    // and the status as an EnumOptionId; it returns nothing. The approvee is added with
    // addApprovee and removed with removeApprovee, which take the same two string parameters under
    // the same wire names. getAllowedApprovers lists candidate User objects.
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

    // Returns work item URIs in a module under an optional parent work item URI. deep is a
    // primitive boolean, always sent, and getModuleWorkItems' javadoc describes it as whether
    // nested work items are included. getModuleWorkItems takes the same three plus fields and
    // returns WorkItem objects. moveWorkItemToModule changes the placement that this list
    // reflects.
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

    // Returns Activity objects for one project id, a query string and a primitive int count.
    // listProjectActivitiesGlobalIds takes the same three and returns id strings; its javadoc says
    // those are ordered by rev. listAllActivities drops the project id, and listGroupActivities
    // takes a uri in its place.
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

    // Moves a work item into a document under an optional parent URI at an int position.
    // retainDocumentFlow is a primitive boolean and is always sent. The wire names, workItemURI
    // with a capital I, documentURI and parentWorkItemURI, match moveWorkItemToModule except for
    // the last argument. The call returns nothing, so getModuleWorkItemUris is how the placement
    // can be read back.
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

    // Takes an object URI and an enum id and returns one EnumOption. Note the wire name enumId
    // with a lowercase d, unlike the enumID used by getEnumOptionsForId and
    // getAvailableEnumOptionIdsForId. getEnumOptionFromObjectUriForKey looks an option up by
    // prototype name and key instead of by enum id.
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

    // Returns EnumOption objects for a work item URI and an enum id, sent as enumID.
    // getAvailableEnumOptionIdsForId returns only EnumOptionId values for the same pair.
    // getAllEnumOptionsForId asks by project id rather than by work item, and
    // getEnumOptionWithEnumId returns one option, picked by an EnumOptionId.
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

    // Returns one WorkflowAction for a work item URI. getInitialWorkflowActionForProjectAndType
    // returns the same type from a project id and a work item type given as an EnumOptionId, for
    // use when no work item exists yet. performWorkflowAction takes an int action id.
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

    // Takes one URI, sent as workflowObjectURI rather than workitemURI, and returns nothing.
    // Because nothing comes back, the resulting state has to be read separately, for example
    // through getAvailableActions when the URI is a work item's.
    @WebMethod
    @RequestWrapper(localName = "resetWorkflow", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ResetWorkflow")
    @ResponseWrapper(localName = "resetWorkflowResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ResetWorkflowResponse")
    public void resetWorkflow(
        @WebParam(name = "workflowObjectURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workflowObjectURI
    );

    // Takes a work item URI and returns nothing. The operation name's lowercase a in Autoassign
    // belongs to the wire name and the wrapper class names, so it must stay as written.
    // addAssignee is the form that names an assignee explicitly.
    @WebMethod
    @RequestWrapper(localName = "doAutoassign", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoassign")
    @ResponseWrapper(localName = "doAutoassignResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.DoAutoassignResponse")
    public void doAutoassign(
        @WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
        java.lang.String workitemURI
    );

    // Takes an activity global id and returns the primitive boolean from
    // canCurrentUserAddCommentToActivityReturn. canCommentActivity has the same parameter name and
    // return type, and nothing here says how the two differ. addCommentToActivity performs the
    // write.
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

    // Returns subfolder names as strings under a project location. getModules, getModuleUris and
    // getModulesWithFields take the same project id and location pair. This interface does not
    // define how a returned name combines with the parent location into a new location string.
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

    // Returns the exported PDF as one byte array, which JAXB decodes from base64 text by default.
    // The reply is therefore about four thirds the PDF's size, and the whole file is held in
    // memory on the client. Example: a 6,000,000-byte PDF arrives as 8,000,000 base64 characters.
    // The options travel as a PdfProperties object, a type that appears in no other signature in
    // this interface.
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

	/**
	 * 
	 * @return
	 *     returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId>
	 */
	@WebMethod
	@WebResult(name = "getAvailableEnumOptionIdsForKeyReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getAvailableEnumOptionIdsForKey", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableEnumOptionIdsForKey")
	@ResponseWrapper(localName = "getAvailableEnumOptionIdsForKeyResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAvailableEnumOptionIdsForKeyResponse")
	public List<EnumOptionId> getAvailableEnumOptionIdsForKey(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI,
		@WebParam(name = "key", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String key);

	/**
	 * 
	 * @param documentURI
	 * @param revision
	 * @param in2
	 */
	@WebMethod
	@RequestWrapper(localName = "updateDerivedDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateDerivedDocument")
	@ResponseWrapper(localName = "updateDerivedDocumentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateDerivedDocumentResponse")
	public void updateDerivedDocument(
		@WebParam(name = "documentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String documentURI,
		@WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String revision,
		@WebParam(name = "in2", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		boolean in2);

	/**
	 * 
	 * @param documentURI
	 * @param title
	 * @return
	 *     returns java.lang.String
	 */
	@WebMethod
	@WebResult(name = "updateTitleHeadingInDocumentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "updateTitleHeadingInDocument", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateTitleHeadingInDocument")
	@ResponseWrapper(localName = "updateTitleHeadingInDocumentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.UpdateTitleHeadingInDocumentResponse")
	public String updateTitleHeadingInDocument(
		@WebParam(name = "documentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String documentURI,
		@WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String title);

	/**
	 * 
	 * @param activityGlobalId
	 * @return
	 *     returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity
	 */
	@WebMethod
	@WebResult(name = "getActivityByGlobalIdReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getActivityByGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetActivityByGlobalId")
	@ResponseWrapper(localName = "getActivityByGlobalIdResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetActivityByGlobalIdResponse")
	public Activity getActivityByGlobalId(
		@WebParam(name = "activityGlobalId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String activityGlobalId);

	/**
	 * 
	 * @param workitemURI
	 * @param repositoryName
	 * @param revisionId
	 * @return
	 *     returns boolean
	 */
	@WebMethod
	@WebResult(name = "addExternalLinkedRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "addExternalLinkedRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddExternalLinkedRevision")
	@ResponseWrapper(localName = "addExternalLinkedRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddExternalLinkedRevisionResponse")
	public boolean addExternalLinkedRevision(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI,
		@WebParam(name = "repositoryName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String repositoryName,
		@WebParam(name = "revisionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String revisionId);

	/**
	 * 
	 * @param query
	 * @param sort
	 * @param fields
	 * @param resultsLimit
	 * @return
	 *     returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem>
	 */
	@WebMethod
	@WebResult(name = "queryWorkItemsLimitedReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "queryWorkItemsLimited", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsLimited")
	@ResponseWrapper(localName = "queryWorkItemsLimitedResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemsLimitedResponse")
	public List<WorkItem> queryWorkItemsLimited(
		@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String query,
		@WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String sort,
		@WebParam(name = "fields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		List<String> fields,
		@WebParam(name = "resultsLimit", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		int resultsLimit);

	/**
	 * 
	 * @param moduleURI
	 * @param parentWorkItemURI
	 * @param workItem
	 * @return
	 *     returns java.lang.String
	 */
	@WebMethod
	@WebResult(name = "createWorkItemInModuleReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "createWorkItemInModule", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItemInModule")
	@ResponseWrapper(localName = "createWorkItemInModuleResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateWorkItemInModuleResponse")
	public String createWorkItemInModule(
		@WebParam(name = "moduleURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String moduleURI,
		@WebParam(name = "parentWorkItemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String parentWorkItemURI,
		@WebParam(name = "workItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		WorkItem workItem);

	/**
	 * 
	 * @param query
	 * @param sort
	 * @param baselineRevision
	 * @return
	 *     returns java.util.List<java.lang.String>
	 */
	@WebMethod
	@WebResult(name = "queryWorkItemUrisInBaselineReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "queryWorkItemUrisInBaseline", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaseline")
	@ResponseWrapper(localName = "queryWorkItemUrisInBaselineResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.QueryWorkItemUrisInBaselineResponse")
	public List<String> queryWorkItemUrisInBaseline(
		@WebParam(name = "query", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String query,
		@WebParam(name = "sort", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String sort,
		@WebParam(name = "baselineRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String baselineRevision);

	/**
	 * 
	 * @param workitemURI
	 * @param linkedExternalWorkitemURI
	 * @param role
	 * @return
	 *     returns boolean
	 */
	@WebMethod
	@WebResult(name = "removeExternallyLinkedItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "removeExternallyLinkedItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveExternallyLinkedItem")
	@ResponseWrapper(localName = "removeExternallyLinkedItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.RemoveExternallyLinkedItemResponse")
	public boolean removeExternallyLinkedItem(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI,
		@WebParam(name = "linkedExternalWorkitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String linkedExternalWorkitemURI,
		@WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		EnumOptionId role);

	/**
	 * 
	 * @param workitemURI
	 * @param attachmentId
	 * @return
	 *     returns byte[]
	 */
	@WebMethod
	@WebResult(name = "getAttachmentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getAttachment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAttachment")
	@ResponseWrapper(localName = "getAttachmentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetAttachmentResponse")
	public byte[] getAttachment(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI,
		@WebParam(name = "attachmentId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String attachmentId);

	/**
	 * 
	 * @param revisionURI
	 * @return
	 *     returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem>
	 */
	@WebMethod
	@WebResult(name = "getWorkItemsLinkedToRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getWorkItemsLinkedToRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsLinkedToRevision")
	@ResponseWrapper(localName = "getWorkItemsLinkedToRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemsLinkedToRevisionResponse")
	public List<WorkItem> getWorkItemsLinkedToRevision(
		@WebParam(name = "revisionURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String revisionURI);

	/**
	 * 
	 * @param repositoryName
	 * @param revisionId
	 * @return
	 *     returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Revision
	 */
	@WebMethod
	@WebResult(name = "getRevisionReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getRevision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevision")
	@ResponseWrapper(localName = "getRevisionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetRevisionResponse")
	public Revision getRevision(
		@WebParam(name = "repositoryName", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String repositoryName,
		@WebParam(name = "revisionId", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String revisionId);

	/**
	 * 
	 * @param parentObjectUri
	 * @param title
	 * @param content
	 * @return
	 *     returns java.lang.String
	 */
	@WebMethod
	@WebResult(name = "addCommentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "addComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddComment")
	@ResponseWrapper(localName = "addCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddCommentResponse")
	public String addComment(
		@WebParam(name = "parentObjectUri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String parentObjectUri,
		@WebParam(name = "title", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String title,
		@WebParam(name = "content", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		Text content);

	/**
	 * 
	 * @param documentURI
	 * @param text
	 * @return
	 *     returns java.lang.String
	 */
	@WebMethod
	@WebResult(name = "createDocumentCommentReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "createDocumentComment", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentComment")
	@ResponseWrapper(localName = "createDocumentCommentResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.CreateDocumentCommentResponse")
	public String createDocumentComment(
		@WebParam(name = "documentURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String documentURI,
		@WebParam(name = "text", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		Text text);

	/**
	 * 
	 * @param uri
	 * @param revision
	 * @param keys
	 * @return
	 *     returns com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem
	 */
	@WebMethod
	@WebResult(name = "getWorkItemByUriInRevisionWithFieldsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getWorkItemByUriInRevisionWithFields", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevisionWithFields")
	@ResponseWrapper(localName = "getWorkItemByUriInRevisionWithFieldsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetWorkItemByUriInRevisionWithFieldsResponse")
	public WorkItem getWorkItemByUriInRevisionWithFields(
		@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String uri,
		@WebParam(name = "revision", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String revision,
		@WebParam(name = "keys", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		List<String> keys);

	/**
	 * 
	 * @param uri
	 * @param language
	 * @param description
	 */
	@WebMethod
	@RequestWrapper(localName = "setLocalizedWorkItemDescription", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetLocalizedWorkItemDescription")
	@ResponseWrapper(localName = "setLocalizedWorkItemDescriptionResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.SetLocalizedWorkItemDescriptionResponse")
	public void setLocalizedWorkItemDescription(
		@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String uri,
		@WebParam(name = "language", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String language,
		@WebParam(name = "description", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		Text description);

	/**
	 * 
	 * @param workitemURI
	 * @return
	 *     returns java.util.List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction>
	 */
	@WebMethod
	@WebResult(name = "getUnavailableActionsReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "getUnavailableActions", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetUnavailableActions")
	@ResponseWrapper(localName = "getUnavailableActionsResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.GetUnavailableActionsResponse")
	public List<WorkflowAction> getUnavailableActions(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI);

	/**
	 * 
	 * @param workitemURI
	 * @param linkedExternalWorkitemURI
	 * @param role
	 * @return
	 *     returns boolean
	 */
	@WebMethod
	@WebResult(name = "addExternallyLinkedItemReturn", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
	@RequestWrapper(localName = "addExternallyLinkedItem", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddExternallyLinkedItem")
	@ResponseWrapper(localName = "addExternallyLinkedItemResponse", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.AddExternallyLinkedItemResponse")
	public boolean addExternallyLinkedItem(
		@WebParam(name = "workitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String workitemURI,
		@WebParam(name = "linkedExternalWorkitemURI", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		String linkedExternalWorkitemURI,
		@WebParam(name = "role", targetNamespace = "http://ws.polarion.com/TrackerWebService-impl")
		EnumOptionId role);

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
