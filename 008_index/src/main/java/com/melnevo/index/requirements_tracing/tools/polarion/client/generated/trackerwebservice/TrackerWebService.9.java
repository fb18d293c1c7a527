package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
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

@WebService(name = "TrackerWebService", targetNamespace = "http://ws.polarion.com/TrackerWebService")
@XmlSeeAlso({
	// The JAXB context used for this port is built from the classes reachable from these method
	// signatures plus the factories listed here. Types that appear in no signature but may arrive
	// in a response, such as subclasses of a declared type or element declarations that only a
	// factory provides, are known only through these factories. Dropping an entry can make those
	// elements fail to unmarshal, or be skipped, even though the interface still compiles. Every
	// listed class is named ObjectFactory, so only the one from this package is written
	// unqualified and the rest need their full names. The request and response wrapper classes
	// named in the annotations live in the trackerwebservice_impl package, so that factory must
	// stay registered. Types such as Revision and Text come from the types package, so its factory
	// is needed as well. When a method starts using a type from a package not listed here, add
	// that package's ObjectFactory to keep the context complete.
	ObjectFactory.class,
	com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl.ObjectFactory.class,
	com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ObjectFactory.class,
	com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ObjectFactory.class,
	com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ObjectFactory.class
})
public interface TrackerWebService {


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

}
