/*
 * Provides one public factory method for each request and response binding class in this package,
 * and each method returns that class's no-argument constructor result. Because the class carries
 * @XmlRegistry, a JAXB context built from this package finds these methods and learns the classes
 * through their return types. Message code can also call the methods to get an empty object and
 * then fill it in. The methods come in pairs, with each type followed by its Response counterpart.
 * The factory has no fields, so calls share no state and can be made in any order, on any
 * instance.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in this package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
	 */
	public ObjectFactory() {
	}

	/**
	 * The Add-prefixed pairs start here and run through createAddPlaningContraintResponse. Each
	 * call builds a new AddApprovee with the constructor's defaults only, so the caller must set
	 * every value the request needs before marshalling it.
	 */
	public AddApprovee createAddApprovee() {
		return new AddApprovee();
	}

	/**
	 * Response types get factory methods just as request types do, so this one registry covers
	 * both directions of each exchange. Removing this method could leave a JAXB context built from
	 * the package unaware of AddApproveeResponse if no other registered type refers to it.
	 */
	public AddApproveeResponse createAddApproveeResponse() {
		return new AddApproveeResponse();
	}

	/**
	 * A plain `new`, so the result is never null and never reused. Two calls give two distinct
	 * AddAssignee objects (a == b is false), and setting a value on one leaves the other
	 * unchanged.
	 */
	public AddAssignee createAddAssignee() {
		return new AddAssignee();
	}

	public AddAssigneeResponse createAddAssigneeResponse() {
		return new AddAssigneeResponse();
	}

	/**
	 * Category add and remove are separate types here; the matching removal pair is built by
	 * createRemoveCategory further down, not by this method.
	 */
	public AddCategory createAddCategory() {
		return new AddCategory();
	}

	public AddCategoryResponse createAddCategoryResponse() {
		return new AddCategoryResponse();
	}

	/**
	 * AddComment and AddCommentToActivity below are unrelated classes despite the shared prefix.
	 * Sending one where the other is expected fails at the binding level, because JAXB maps each
	 * to its own element.
	 */
	public AddComment createAddComment() {
		return new AddComment();
	}

	public AddCommentResponse createAddCommentResponse() {
		return new AddCommentResponse();
	}

	/**
	 * The comment-to-activity request is only built here; any permission check belongs to the
	 * CanCurrentUserAddCommentToActivity pair further down, which is a separate exchange with its
	 * own objects.
	 */
	public AddCommentToActivity createAddCommentToActivity() {
		return new AddCommentToActivity();
	}

	public AddCommentToActivityResponse createAddCommentToActivityResponse() {
		return new AddCommentToActivityResponse();
	}

	/**
	 * The External-linked and Externally-linked pairs that follow are spelled differently and are
	 * distinct classes. Each method must return exactly the type named in its signature, or the
	 * registry would describe the wrong element.
	 */
	public AddExternalLinkedRevision createAddExternalLinkedRevision() {
		return new AddExternalLinkedRevision();
	}

	public AddExternalLinkedRevisionResponse createAddExternalLinkedRevisionResponse() {
		return new AddExternalLinkedRevisionResponse();
	}

	/**
	 * Returns a new AddExternallyLinkedItem; its counterpart for removal is
	 * createRemoveExternallyLinkedItem, whose objects are not interchangeable with this one.
	 */
	public AddExternallyLinkedItem createAddExternallyLinkedItem() {
		return new AddExternallyLinkedItem();
	}

	public AddExternallyLinkedItemResponse createAddExternallyLinkedItemResponse() {
		return new AddExternallyLinkedItemResponse();
	}

	/**
	 * Hyperlink requests are kept apart from linked-item requests. This method only allocates the
	 * object, and any URL or role value is left for the caller to set afterwards.
	 */
	public AddHyperlink createAddHyperlink() {
		return new AddHyperlink();
	}

	public AddHyperlinkResponse createAddHyperlinkResponse() {
		return new AddHyperlinkResponse();
	}

	/**
	 * Three link-item request types follow: plain, WithRev and Oslc. Each has its own factory and
	 * Response pair, and none extends the others as far as this factory is concerned.
	 */
	public AddLinkedItem createAddLinkedItem() {
		return new AddLinkedItem();
	}

	public AddLinkedItemResponse createAddLinkedItemResponse() {
		return new AddLinkedItemResponse();
	}

	/**
	 * Chosen instead of createAddLinkedItem when the request type with the WithRev suffix is
	 * needed; the two results are separate classes and cannot be cast to each other.
	 */
	public AddLinkedItemWithRev createAddLinkedItemWithRev() {
		return new AddLinkedItemWithRev();
	}

	public AddLinkedItemWithRevResponse createAddLinkedItemWithRevResponse() {
		return new AddLinkedItemWithRevResponse();
	}

	/**
	 * Builds the Oslc link request. Like every method here it does no validation, so an object
	 * that is sent without being filled carries only its constructor defaults.
	 */
	public AddLinkedOslcItem createAddLinkedOslcItem() {
		return new AddLinkedOslcItem();
	}

	public AddLinkedOslcItemResponse createAddLinkedOslcItemResponse() {
		return new AddLinkedOslcItemResponse();
	}

	/**
	 * Linked-revision requests are separate from linked-item requests, and
	 * AddExternalLinkedRevision above is again a different class.
	 */
	public AddLinkedRevision createAddLinkedRevision() {
		return new AddLinkedRevision();
	}

	public AddLinkedRevisionResponse createAddLinkedRevisionResponse() {
		return new AddLinkedRevisionResponse();
	}

	/**
	 * The type name is used exactly as declared; RemovePlaningConstraint further down is spelled
	 * differently, and both names must match their classes for the code to compile.
	 */
	public AddPlaningContraint createAddPlaningContraint() {
		return new AddPlaningContraint();
	}

	public AddPlaningContraintResponse createAddPlaningContraintResponse() {
		return new AddPlaningContraintResponse();
	}

	/**
	 * The two Can-prefixed pairs start here. Each query type is created empty, and any answer is
	 * read from the matching Response object after the exchange.
	 */
	public CanCommentActivity createCanCommentActivity() {
		return new CanCommentActivity();
	}

	public CanCommentActivityResponse createCanCommentActivityResponse() {
		return new CanCommentActivityResponse();
	}

	/**
	 * A distinct type from CanCommentActivity; picking the wrong factory produces a different XML
	 * element.
	 */
	public CanCurrentUserAddCommentToActivity createCanCurrentUserAddCommentToActivity() {
		return new CanCurrentUserAddCommentToActivity();
	}

	public CanCurrentUserAddCommentToActivityResponse createCanCurrentUserAddCommentToActivityResponse() {
		return new CanCurrentUserAddCommentToActivityResponse();
	}

	/**
	 * The Create-prefixed pairs start here and run through
	 * createCreateWorkRecordWithTypeAndCommentResponse. Attachment content, if the class holds
	 * any, is set after construction; this method allocates only the shell.
	 */
	public CreateAttachment createCreateAttachment() {
		return new CreateAttachment();
	}

	public CreateAttachmentResponse createCreateAttachmentResponse() {
		return new CreateAttachmentResponse();
	}

	/**
	 * Returns a new CreateBaseline. Deleting and updating baselines use the DeleteBaseline and
	 * UpdateBaseline pairs, and querying uses QueryBaselines.
	 */
	public CreateBaseline createCreateBaseline() {
		return new CreateBaseline();
	}

	public CreateBaselineResponse createCreateBaselineResponse() {
		return new CreateBaselineResponse();
	}

	/**
	 * CreateComment and CreateCommentNew are both registered. Each keeps its own pair, so a change
	 * to either class leaves the other's factory untouched.
	 */
	public CreateComment createCreateComment() {
		return new CreateComment();
	}

	public CreateCommentResponse createCreateCommentResponse() {
		return new CreateCommentResponse();
	}

	/**
	 * Builds the New-suffixed comment request, a class of its own rather than a variant of
	 * CreateComment.
	 */
	public CreateCommentNew createCreateCommentNew() {
		return new CreateCommentNew();
	}

	public CreateCommentNewResponse createCreateCommentNewResponse() {
		return new CreateCommentNewResponse();
	}

	/**
	 * Document-creation requests are separate from the document-comment family that follows,
	 * although all share the CreateDocument prefix.
	 */
	public CreateDocument createCreateDocument() {
		return new CreateDocument();
	}

	public CreateDocumentResponse createCreateDocumentResponse() {
		return new CreateDocumentResponse();
	}

	/**
	 * Three document-comment request types follow: plain, ReferringWI and Reply. Each is built
	 * here with no parent or link set, so the caller supplies any reference.
	 */
	public CreateDocumentComment createCreateDocumentComment() {
		return new CreateDocumentComment();
	}

	public CreateDocumentCommentResponse createCreateDocumentCommentResponse() {
		return new CreateDocumentCommentResponse();
	}

	/**
	 * Returns the ReferringWI variant. Its response type is
	 * CreateDocumentCommentReferringWIResponse, and not the plain CreateDocumentCommentResponse.
	 */
	public CreateDocumentCommentReferringWI createCreateDocumentCommentReferringWI() {
		return new CreateDocumentCommentReferringWI();
	}

	public CreateDocumentCommentReferringWIResponse createCreateDocumentCommentReferringWIResponse() {
		return new CreateDocumentCommentReferringWIResponse();
	}

	/**
	 * Creates the reply request; nothing in this factory ties a reply to its parent comment, so
	 * the caller must set that link.
	 */
	public CreateDocumentCommentReply createCreateDocumentCommentReply() {
		return new CreateDocumentCommentReply();
	}

	public CreateDocumentCommentReplyResponse createCreateDocumentCommentReplyResponse() {
		return new CreateDocumentCommentReplyResponse();
	}

	/**
	 * Folder creation is a separate pair from module creation below. Both allocate empty objects.
	 */
	public CreateFolder createCreateFolder() {
		return new CreateFolder();
	}

	public CreateFolderResponse createCreateFolderResponse() {
		return new CreateFolderResponse();
	}

	/**
	 * CreateModule and CreateDocument are registered as distinct classes; this method returns only
	 * CreateModule.
	 */
	public CreateModule createCreateModule() {
		return new CreateModule();
	}

	public CreateModuleResponse createCreateModuleResponse() {
		return new CreateModuleResponse();
	}

	/**
	 * Two work-item creation types follow: plain and InModule. Choosing between them is up to the
	 * caller, because this factory has no logic that selects one.
	 */
	public CreateWorkItem createCreateWorkItem() {
		return new CreateWorkItem();
	}

	public CreateWorkItemResponse createCreateWorkItemResponse() {
		return new CreateWorkItemResponse();
	}

	/**
	 * The InModule request is its own class, and its result comes back as
	 * CreateWorkItemInModuleResponse.
	 */
	public CreateWorkItemInModule createCreateWorkItemInModule() {
		return new CreateWorkItemInModule();
	}

	public CreateWorkItemInModuleResponse createCreateWorkItemInModuleResponse() {
		return new CreateWorkItemInModuleResponse();
	}

	/**
	 * Work-record creation comes in plain and WithTypeAndComment forms, each with its own response
	 * pair.
	 */
	public CreateWorkRecord createCreateWorkRecord() {
		return new CreateWorkRecord();
	}

	public CreateWorkRecordResponse createCreateWorkRecordResponse() {
		return new CreateWorkRecordResponse();
	}

	/**
	 * Allocates the richer work-record request; any type or comment values are set by the caller
	 * after this returns.
	 */
	public CreateWorkRecordWithTypeAndComment createCreateWorkRecordWithTypeAndComment() {
		return new CreateWorkRecordWithTypeAndComment();
	}

	public CreateWorkRecordWithTypeAndCommentResponse createCreateWorkRecordWithTypeAndCommentResponse() {
		return new CreateWorkRecordWithTypeAndCommentResponse();
	}

	/**
	 * The Delete-prefixed pairs start here: attachment, baseline, module, work item and work
	 * record. Each method allocates one empty object and sends nothing.
	 */
	public DeleteAttachment createDeleteAttachment() {
		return new DeleteAttachment();
	}

	public DeleteAttachmentResponse createDeleteAttachmentResponse() {
		return new DeleteAttachmentResponse();
	}

	public DeleteBaseline createDeleteBaseline() {
		return new DeleteBaseline();
	}

	public DeleteBaselineResponse createDeleteBaselineResponse() {
		return new DeleteBaselineResponse();
	}

	public DeleteModule createDeleteModule() {
		return new DeleteModule();
	}

	public DeleteModuleResponse createDeleteModuleResponse() {
		return new DeleteModuleResponse();
	}

	/**
	 * Returns a new DeleteWorkItem; the factory never reuses instances, so an object filled for
	 * one deletion is not shared with later calls.
	 */
	public DeleteWorkItem createDeleteWorkItem() {
		return new DeleteWorkItem();
	}

	public DeleteWorkItemResponse createDeleteWorkItemResponse() {
		return new DeleteWorkItemResponse();
	}

	public DeleteWorkRecord createDeleteWorkRecord() {
		return new DeleteWorkRecord();
	}

	public DeleteWorkRecordResponse createDeleteWorkRecordResponse() {
		return new DeleteWorkRecordResponse();
	}

	/**
	 * The two Do-prefixed pairs differ only in their suffix, DoAutoSuspect and DoAutoassign, and
	 * stay separate classes with separate responses.
	 */
	public DoAutoSuspect createDoAutoSuspect() {
		return new DoAutoSuspect();
	}

	public DoAutoSuspectResponse createDoAutoSuspectResponse() {
		return new DoAutoSuspectResponse();
	}

	/**
	 * Builds the auto-assign request, which holds only whatever the caller sets before
	 * marshalling.
	 */
	public DoAutoassign createDoAutoassign() {
		return new DoAutoassign();
	}

	public DoAutoassignResponse createDoAutoassignResponse() {
		return new DoAutoassignResponse();
	}

	/**
	 * The single Edit pair. The approval request is created empty, so the approval target and
	 * status must be filled in by the caller.
	 */
	public EditApproval createEditApproval() {
		return new EditApproval();
	}

	public EditApprovalResponse createEditApprovalResponse() {
		return new EditApprovalResponse();
	}

	/**
	 * The single Export pair; the exported content, if any, is read from
	 * ExportDocumentToPDFResponse after the exchange.
	 */
	public ExportDocumentToPDF createExportDocumentToPDF() {
		return new ExportDocumentToPDF();
	}

	public ExportDocumentToPDFResponse createExportDocumentToPDFResponse() {
		return new ExportDocumentToPDFResponse();
	}

	/**
	 * The GenerateHistory pair; a separate availability query is built by createIsHistoryAvailable
	 * further down.
	 */
	public GenerateHistory createGenerateHistory() {
		return new GenerateHistory();
	}

	public GenerateHistoryResponse createGenerateHistoryResponse() {
		return new GenerateHistoryResponse();
	}

	/**
	 * The Get-prefixed pairs start here and run through
	 * createGetWorkItemsLinkedToRevisionWithFieldsResponse, the largest family in the factory.
	 * Each still does nothing beyond constructing one object.
	 */
	public GetActivityByGlobalId createGetActivityByGlobalId() {
		return new GetActivityByGlobalId();
	}

	public GetActivityByGlobalIdResponse createGetActivityByGlobalIdResponse() {
		return new GetActivityByGlobalIdResponse();
	}

	/**
	 * Eight enum-option list types follow, crossing All or Available, Ids or full options, and
	 * ForId or ForKey. Each combination is a distinct class with its own factory, so the caller
	 * picks the exact one to send.
	 */
	public GetAllEnumOptionIdsForId createGetAllEnumOptionIdsForId() {
		return new GetAllEnumOptionIdsForId();
	}

	public GetAllEnumOptionIdsForIdResponse createGetAllEnumOptionIdsForIdResponse() {
		return new GetAllEnumOptionIdsForIdResponse();
	}

	public GetAllEnumOptionIdsForKey createGetAllEnumOptionIdsForKey() {
		return new GetAllEnumOptionIdsForKey();
	}

	public GetAllEnumOptionIdsForKeyResponse createGetAllEnumOptionIdsForKeyResponse() {
		return new GetAllEnumOptionIdsForKeyResponse();
	}

	public GetAllEnumOptionsForId createGetAllEnumOptionsForId() {
		return new GetAllEnumOptionsForId();
	}

	public GetAllEnumOptionsForIdResponse createGetAllEnumOptionsForIdResponse() {
		return new GetAllEnumOptionsForIdResponse();
	}

	public GetAllEnumOptionsForKey createGetAllEnumOptionsForKey() {
		return new GetAllEnumOptionsForKey();
	}

	public GetAllEnumOptionsForKeyResponse createGetAllEnumOptionsForKeyResponse() {
		return new GetAllEnumOptionsForKeyResponse();
	}

	/**
	 * Allowed-approvers and allowed-assignees lookups are separate pairs, each allocated empty.
	 */
	public GetAllowedApprovers createGetAllowedApprovers() {
		return new GetAllowedApprovers();
	}

	public GetAllowedApproversResponse createGetAllowedApproversResponse() {
		return new GetAllowedApproversResponse();
	}

	public GetAllowedAssignees createGetAllowedAssignees() {
		return new GetAllowedAssignees();
	}

	public GetAllowedAssigneesResponse createGetAllowedAssigneesResponse() {
		return new GetAllowedAssigneesResponse();
	}

	/**
	 * Returns a new GetAttachment. Creating, updating and deleting attachments use the Create,
	 * Update and Delete pairs.
	 */
	public GetAttachment createGetAttachment() {
		return new GetAttachment();
	}

	public GetAttachmentResponse createGetAttachmentResponse() {
		return new GetAttachmentResponse();
	}

	/**
	 * GetAvailableActions and GetUnavailableActions further down are separate classes with
	 * separate responses.
	 */
	public GetAvailableActions createGetAvailableActions() {
		return new GetAvailableActions();
	}

	public GetAvailableActionsResponse createGetAvailableActionsResponse() {
		return new GetAvailableActionsResponse();
	}

	/**
	 * The Available enum-option Ids lookups come in ForId and ForKey forms, matching the All forms
	 * registered above.
	 */
	public GetAvailableEnumOptionIdsForId createGetAvailableEnumOptionIdsForId() {
		return new GetAvailableEnumOptionIdsForId();
	}

	public GetAvailableEnumOptionIdsForIdResponse createGetAvailableEnumOptionIdsForIdResponse() {
		return new GetAvailableEnumOptionIdsForIdResponse();
	}

	public GetAvailableEnumOptionIdsForKey createGetAvailableEnumOptionIdsForKey() {
		return new GetAvailableEnumOptionIdsForKey();
	}

	public GetAvailableEnumOptionIdsForKeyResponse createGetAvailableEnumOptionIdsForKeyResponse() {
		return new GetAvailableEnumOptionIdsForKeyResponse();
	}

	/**
	 * Back-linked work-item lookups are a separate request type from forward link requests such as
	 * GetLinkedResources.
	 */
	public GetBackLinkedWorkitems createGetBackLinkedWorkitems() {
		return new GetBackLinkedWorkitems();
	}

	public GetBackLinkedWorkitemsResponse createGetBackLinkedWorkitemsResponse() {
		return new GetBackLinkedWorkitemsResponse();
	}

	/**
	 * Returns a new GetCategories, which is not tied to the AddCategory and RemoveCategory pairs.
	 */
	public GetCategories createGetCategories() {
		return new GetCategories();
	}

	public GetCategoriesResponse createGetCategoriesResponse() {
		return new GetCategoriesResponse();
	}

	/**
	 * Child-folder, folder, folder-for-URI, folder list and root-folder lookups each have their
	 * own pair, built in separate methods.
	 */
	public GetChildFolders createGetChildFolders() {
		return new GetChildFolders();
	}

	public GetChildFoldersResponse createGetChildFoldersResponse() {
		return new GetChildFoldersResponse();
	}

	/**
	 * Five custom-field lookups follow: one field, keys, one type, types, and GetCustomField
	 * itself. Each is its own class.
	 */
	public GetCustomField createGetCustomField() {
		return new GetCustomField();
	}

	public GetCustomFieldResponse createGetCustomFieldResponse() {
		return new GetCustomFieldResponse();
	}

	public GetCustomFieldKeys createGetCustomFieldKeys() {
		return new GetCustomFieldKeys();
	}

	public GetCustomFieldKeysResponse createGetCustomFieldKeysResponse() {
		return new GetCustomFieldKeysResponse();
	}

	public GetCustomFieldType createGetCustomFieldType() {
		return new GetCustomFieldType();
	}

	public GetCustomFieldTypeResponse createGetCustomFieldTypeResponse() {
		return new GetCustomFieldTypeResponse();
	}

	public GetCustomFieldTypes createGetCustomFieldTypes() {
		return new GetCustomFieldTypes();
	}

	public GetCustomFieldTypesResponse createGetCustomFieldTypesResponse() {
		return new GetCustomFieldTypesResponse();
	}

	/**
	 * The language-definition family has Default, single and plural forms further down, each with
	 * a separate response.
	 */
	public GetDefaultLanguageDefinition createGetDefaultLanguageDefinition() {
		return new GetDefaultLanguageDefinition();
	}

	public GetDefaultLanguageDefinitionResponse createGetDefaultLanguageDefinitionResponse() {
		return new GetDefaultLanguageDefinitionResponse();
	}

	/**
	 * The Defined custom-field lookups parallel the plain custom-field ones above but are
	 * different classes, so neither can stand in for the other.
	 */
	public GetDefinedCustomFieldKeys createGetDefinedCustomFieldKeys() {
		return new GetDefinedCustomFieldKeys();
	}

	public GetDefinedCustomFieldKeysResponse createGetDefinedCustomFieldKeysResponse() {
		return new GetDefinedCustomFieldKeysResponse();
	}

	public GetDefinedCustomFieldType createGetDefinedCustomFieldType() {
		return new GetDefinedCustomFieldType();
	}

	public GetDefinedCustomFieldTypeResponse createGetDefinedCustomFieldTypeResponse() {
		return new GetDefinedCustomFieldTypeResponse();
	}

	public GetDefinedCustomFieldTypes createGetDefinedCustomFieldTypes() {
		return new GetDefinedCustomFieldTypes();
	}

	public GetDefinedCustomFieldTypesResponse createGetDefinedCustomFieldTypesResponse() {
		return new GetDefinedCustomFieldTypesResponse();
	}

	/**
	 * Document spaces and wiki spaces are requested through separate pairs; this one builds only
	 * the document-space request.
	 */
	public GetDocumentSpaces createGetDocumentSpaces() {
		return new GetDocumentSpaces();
	}

	public GetDocumentSpacesResponse createGetDocumentSpacesResponse() {
		return new GetDocumentSpacesResponse();
	}

	/**
	 * GetDurationHours and GetOneDayLength further down are unrelated pairs as far as this factory
	 * shows.
	 */
	public GetDurationHours createGetDurationHours() {
		return new GetDurationHours();
	}

	public GetDurationHoursResponse createGetDurationHoursResponse() {
		return new GetDurationHoursResponse();
	}

	/**
	 * Enum control-key lookups come in ForId and ForKey forms, like the other enum queries.
	 */
	public GetEnumControlKeyForId createGetEnumControlKeyForId() {
		return new GetEnumControlKeyForId();
	}

	public GetEnumControlKeyForIdResponse createGetEnumControlKeyForIdResponse() {
		return new GetEnumControlKeyForIdResponse();
	}

	public GetEnumControlKeyForKey createGetEnumControlKeyForKey() {
		return new GetEnumControlKeyForKey();
	}

	public GetEnumControlKeyForKeyResponse createGetEnumControlKeyForKeyResponse() {
		return new GetEnumControlKeyForKeyResponse();
	}

	/**
	 * Enum options taken from an object URI also come in ForId and ForKey forms, separate from the
	 * WithEnumId and WithKey lookups that follow.
	 */
	public GetEnumOptionFromObjectUriForId createGetEnumOptionFromObjectUriForId() {
		return new GetEnumOptionFromObjectUriForId();
	}

	public GetEnumOptionFromObjectUriForIdResponse createGetEnumOptionFromObjectUriForIdResponse() {
		return new GetEnumOptionFromObjectUriForIdResponse();
	}

	public GetEnumOptionFromObjectUriForKey createGetEnumOptionFromObjectUriForKey() {
		return new GetEnumOptionFromObjectUriForKey();
	}

	public GetEnumOptionFromObjectUriForKeyResponse createGetEnumOptionFromObjectUriForKeyResponse() {
		return new GetEnumOptionFromObjectUriForKeyResponse();
	}

	/**
	 * A single-option lookup class, distinct from the option-list classes such as
	 * GetEnumOptionsForId.
	 */
	public GetEnumOptionWithEnumId createGetEnumOptionWithEnumId() {
		return new GetEnumOptionWithEnumId();
	}

	public GetEnumOptionWithEnumIdResponse createGetEnumOptionWithEnumIdResponse() {
		return new GetEnumOptionWithEnumIdResponse();
	}

	public GetEnumOptionWithKey createGetEnumOptionWithKey() {
		return new GetEnumOptionWithKey();
	}

	public GetEnumOptionWithKeyResponse createGetEnumOptionWithKeyResponse() {
		return new GetEnumOptionWithKeyResponse();
	}

	/**
	 * Option-list requests come in ForId and ForKey forms, each with and without the WithControl
	 * suffix, for four classes in all.
	 */
	public GetEnumOptionsForId createGetEnumOptionsForId() {
		return new GetEnumOptionsForId();
	}

	public GetEnumOptionsForIdResponse createGetEnumOptionsForIdResponse() {
		return new GetEnumOptionsForIdResponse();
	}

	/**
	 * Builds the WithControl variant of the ForId list. Its response is
	 * GetEnumOptionsForIdWithControlResponse, not the plain one.
	 */
	public GetEnumOptionsForIdWithControl createGetEnumOptionsForIdWithControl() {
		return new GetEnumOptionsForIdWithControl();
	}

	public GetEnumOptionsForIdWithControlResponse createGetEnumOptionsForIdWithControlResponse() {
		return new GetEnumOptionsForIdWithControlResponse();
	}

	public GetEnumOptionsForKey createGetEnumOptionsForKey() {
		return new GetEnumOptionsForKey();
	}

	public GetEnumOptionsForKeyResponse createGetEnumOptionsForKeyResponse() {
		return new GetEnumOptionsForKeyResponse();
	}

	public GetEnumOptionsForKeyWithControl createGetEnumOptionsForKeyWithControl() {
		return new GetEnumOptionsForKeyWithControl();
	}

	public GetEnumOptionsForKeyWithControlResponse createGetEnumOptionsForKeyWithControlResponse() {
		return new GetEnumOptionsForKeyWithControlResponse();
	}

	/**
	 * The Filtered lookup exists only in a ForKey form in this factory; no ForId counterpart is
	 * registered.
	 */
	public GetFilteredEnumOptionsForKey createGetFilteredEnumOptionsForKey() {
		return new GetFilteredEnumOptionsForKey();
	}

	public GetFilteredEnumOptionsForKeyResponse createGetFilteredEnumOptionsForKeyResponse() {
		return new GetFilteredEnumOptionsForKeyResponse();
	}

	/**
	 * Returns a new GetFolder; lookup by URI uses the separate GetFolderForURI pair.
	 */
	public GetFolder createGetFolder() {
		return new GetFolder();
	}

	public GetFolderResponse createGetFolderResponse() {
		return new GetFolderResponse();
	}

	public GetFolderForURI createGetFolderForURI() {
		return new GetFolderForURI();
	}

	public GetFolderForURIResponse createGetFolderForURIResponse() {
		return new GetFolderForURIResponse();
	}

	public GetFolders createGetFolders() {
		return new GetFolders();
	}

	public GetFoldersResponse createGetFoldersResponse() {
		return new GetFoldersResponse();
	}

	/**
	 * Initial workflow actions have a plain request and a ForProjectAndType request, each a class
	 * of its own.
	 */
	public GetInitialWorkflowAction createGetInitialWorkflowAction() {
		return new GetInitialWorkflowAction();
	}

	public GetInitialWorkflowActionResponse createGetInitialWorkflowActionResponse() {
		return new GetInitialWorkflowActionResponse();
	}

	public GetInitialWorkflowActionForProjectAndType createGetInitialWorkflowActionForProjectAndType() {
		return new GetInitialWorkflowActionForProjectAndType();
	}

	public GetInitialWorkflowActionForProjectAndTypeResponse createGetInitialWorkflowActionForProjectAndTypeResponse() {
		return new GetInitialWorkflowActionForProjectAndTypeResponse();
	}

	/**
	 * Single and plural language-definition requests are separate pairs, and the default one is
	 * built by createGetDefaultLanguageDefinition.
	 */
	public GetLanguageDefinition createGetLanguageDefinition() {
		return new GetLanguageDefinition();
	}

	public GetLanguageDefinitionResponse createGetLanguageDefinitionResponse() {
		return new GetLanguageDefinitionResponse();
	}

	public GetLanguageDefinitions createGetLanguageDefinitions() {
		return new GetLanguageDefinitions();
	}

	public GetLanguageDefinitionsResponse createGetLanguageDefinitionsResponse() {
		return new GetLanguageDefinitionsResponse();
	}

	/**
	 * Builds the linked-resources request; back links use GetBackLinkedWorkitems instead.
	 */
	public GetLinkedResources createGetLinkedResources() {
		return new GetLinkedResources();
	}

	public GetLinkedResourcesResponse createGetLinkedResourcesResponse() {
		return new GetLinkedResourcesResponse();
	}

	/**
	 * Localized work-item text has four lookups: description, description field, title and title
	 * field. The matching Set pairs further down build the write requests.
	 */
	public GetLocalizedWorkItemDescription createGetLocalizedWorkItemDescription() {
		return new GetLocalizedWorkItemDescription();
	}

	public GetLocalizedWorkItemDescriptionResponse createGetLocalizedWorkItemDescriptionResponse() {
		return new GetLocalizedWorkItemDescriptionResponse();
	}

	public GetLocalizedWorkItemDescriptionField createGetLocalizedWorkItemDescriptionField() {
		return new GetLocalizedWorkItemDescriptionField();
	}

	public GetLocalizedWorkItemDescriptionFieldResponse createGetLocalizedWorkItemDescriptionFieldResponse() {
		return new GetLocalizedWorkItemDescriptionFieldResponse();
	}

	public GetLocalizedWorkItemTitle createGetLocalizedWorkItemTitle() {
		return new GetLocalizedWorkItemTitle();
	}

	public GetLocalizedWorkItemTitleResponse createGetLocalizedWorkItemTitleResponse() {
		return new GetLocalizedWorkItemTitleResponse();
	}

	public GetLocalizedWorkItemTitleField createGetLocalizedWorkItemTitleField() {
		return new GetLocalizedWorkItemTitleField();
	}

	public GetLocalizedWorkItemTitleFieldResponse createGetLocalizedWorkItemTitleFieldResponse() {
		return new GetLocalizedWorkItemTitleFieldResponse();
	}

	/**
	 * Module lookups by location and by URI each come in plain and WithFields forms, giving four
	 * request classes with four responses.
	 */
	public GetModuleByLocation createGetModuleByLocation() {
		return new GetModuleByLocation();
	}

	public GetModuleByLocationResponse createGetModuleByLocationResponse() {
		return new GetModuleByLocationResponse();
	}

	/**
	 * The WithFields variant is a separate class, so code that needs it must call this factory and
	 * not createGetModuleByLocation.
	 */
	public GetModuleByLocationWithFields createGetModuleByLocationWithFields() {
		return new GetModuleByLocationWithFields();
	}

	public GetModuleByLocationWithFieldsResponse createGetModuleByLocationWithFieldsResponse() {
		return new GetModuleByLocationWithFieldsResponse();
	}

	public GetModuleByUri createGetModuleByUri() {
		return new GetModuleByUri();
	}

	public GetModuleByUriResponse createGetModuleByUriResponse() {
		return new GetModuleByUriResponse();
	}

	public GetModuleByUriWithFields createGetModuleByUriWithFields() {
		return new GetModuleByUriWithFields();
	}

	public GetModuleByUriWithFieldsResponse createGetModuleByUriWithFieldsResponse() {
		return new GetModuleByUriWithFieldsResponse();
	}

	/**
	 * Module URI lists, module work-item URIs, module work items, module lists, module sub-folders
	 * and modules with fields each use their own pair.
	 */
	public GetModuleUris createGetModuleUris() {
		return new GetModuleUris();
	}

	public GetModuleUrisResponse createGetModuleUrisResponse() {
		return new GetModuleUrisResponse();
	}

	public GetModuleWorkItemUris createGetModuleWorkItemUris() {
		return new GetModuleWorkItemUris();
	}

	public GetModuleWorkItemUrisResponse createGetModuleWorkItemUrisResponse() {
		return new GetModuleWorkItemUrisResponse();
	}

	/**
	 * Returns a new GetModuleWorkItems; the URI-only list is built by createGetModuleWorkItemUris
	 * above.
	 */
	public GetModuleWorkItems createGetModuleWorkItems() {
		return new GetModuleWorkItems();
	}

	public GetModuleWorkItemsResponse createGetModuleWorkItemsResponse() {
		return new GetModuleWorkItemsResponse();
	}

	public GetModules createGetModules() {
		return new GetModules();
	}

	public GetModulesResponse createGetModulesResponse() {
		return new GetModulesResponse();
	}

	public GetModulesSubFolders createGetModulesSubFolders() {
		return new GetModulesSubFolders();
	}

	public GetModulesSubFoldersResponse createGetModulesSubFoldersResponse() {
		return new GetModulesSubFoldersResponse();
	}

	public GetModulesWithFields createGetModulesWithFields() {
		return new GetModulesWithFields();
	}

	public GetModulesWithFieldsResponse createGetModulesWithFieldsResponse() {
		return new GetModulesWithFieldsResponse();
	}

	/**
	 * Builds the one-day-length request, which is unrelated to GetDurationHours above as far as
	 * this factory shows.
	 */
	public GetOneDayLength createGetOneDayLength() {
		return new GetOneDayLength();
	}

	public GetOneDayLengthResponse createGetOneDayLengthResponse() {
		return new GetOneDayLengthResponse();
	}

	/**
	 * Revision lookups come as single, by URI, and plural forms, while the QueryRevisions pairs
	 * further down cover queries.
	 */
	public GetRevision createGetRevision() {
		return new GetRevision();
	}

	public GetRevisionResponse createGetRevisionResponse() {
		return new GetRevisionResponse();
	}

	public GetRevisionByUri createGetRevisionByUri() {
		return new GetRevisionByUri();
	}

	public GetRevisionByUriResponse createGetRevisionByUriResponse() {
		return new GetRevisionByUriResponse();
	}

	public GetRevisions createGetRevisions() {
		return new GetRevisions();
	}

	public GetRevisionsResponse createGetRevisionsResponse() {
		return new GetRevisionsResponse();
	}

	/**
	 * Root-folder lookups are a separate pair from child-folder and folder lookups.
	 */
	public GetRootFolders createGetRootFolders() {
		return new GetRootFolders();
	}

	public GetRootFoldersResponse createGetRootFoldersResponse() {
		return new GetRootFoldersResponse();
	}

	/**
	 * Builds the timepoints request, a standalone pair.
	 */
	public GetTimepoints createGetTimepoints() {
		return new GetTimepoints();
	}

	public GetTimepointsResponse createGetTimepointsResponse() {
		return new GetTimepointsResponse();
	}

	/**
	 * The counterpart of GetAvailableActions above, with its own request and response classes.
	 */
	public GetUnavailableActions createGetUnavailableActions() {
		return new GetUnavailableActions();
	}

	public GetUnavailableActionsResponse createGetUnavailableActionsResponse() {
		return new GetUnavailableActionsResponse();
	}

	/**
	 * Wiki-page lookups by URI come in plain and WithFields forms, followed by URI lists, page
	 * lists, pages WithFields and wiki spaces.
	 */
	public GetWikiPageByUri createGetWikiPageByUri() {
		return new GetWikiPageByUri();
	}

	public GetWikiPageByUriResponse createGetWikiPageByUriResponse() {
		return new GetWikiPageByUriResponse();
	}

	public GetWikiPageByUriWithFields createGetWikiPageByUriWithFields() {
		return new GetWikiPageByUriWithFields();
	}

	public GetWikiPageByUriWithFieldsResponse createGetWikiPageByUriWithFieldsResponse() {
		return new GetWikiPageByUriWithFieldsResponse();
	}

	public GetWikiPageUris createGetWikiPageUris() {
		return new GetWikiPageUris();
	}

	public GetWikiPageUrisResponse createGetWikiPageUrisResponse() {
		return new GetWikiPageUrisResponse();
	}

	/**
	 * Returns a new GetWikiPages; the WithFields variant is built by createGetWikiPagesWithFields.
	 */
	public GetWikiPages createGetWikiPages() {
		return new GetWikiPages();
	}

	public GetWikiPagesResponse createGetWikiPagesResponse() {
		return new GetWikiPagesResponse();
	}

	public GetWikiPagesWithFields createGetWikiPagesWithFields() {
		return new GetWikiPagesWithFields();
	}

	public GetWikiPagesWithFieldsResponse createGetWikiPagesWithFieldsResponse() {
		return new GetWikiPagesWithFieldsResponse();
	}

	/**
	 * Wiki-space lookups are separate from document-space lookups, which use GetDocumentSpaces.
	 */
	public GetWikiSpaces createGetWikiSpaces() {
		return new GetWikiSpaces();
	}

	public GetWikiSpacesResponse createGetWikiSpacesResponse() {
		return new GetWikiSpacesResponse();
	}

	/**
	 * Single work-item lookups follow: by id, by several ids with fields, by URI, by URI in a
	 * revision with and without fields, and by URI with fields. Each is a separate class.
	 */
	public GetWorkItemById createGetWorkItemById() {
		return new GetWorkItemById();
	}

	public GetWorkItemByIdResponse createGetWorkItemByIdResponse() {
		return new GetWorkItemByIdResponse();
	}

	/**
	 * Both the plural Ids and WithFields appear in this one type name; it is built only here, not
	 * by createGetWorkItemById.
	 */
	public GetWorkItemByIdsWithFields createGetWorkItemByIdsWithFields() {
		return new GetWorkItemByIdsWithFields();
	}

	public GetWorkItemByIdsWithFieldsResponse createGetWorkItemByIdsWithFieldsResponse() {
		return new GetWorkItemByIdsWithFieldsResponse();
	}

	public GetWorkItemByUri createGetWorkItemByUri() {
		return new GetWorkItemByUri();
	}

	public GetWorkItemByUriResponse createGetWorkItemByUriResponse() {
		return new GetWorkItemByUriResponse();
	}

	/**
	 * The InRevision lookups are separate types from the plain URI lookups, and the revision
	 * reference is set by the caller.
	 */
	public GetWorkItemByUriInRevision createGetWorkItemByUriInRevision() {
		return new GetWorkItemByUriInRevision();
	}

	public GetWorkItemByUriInRevisionResponse createGetWorkItemByUriInRevisionResponse() {
		return new GetWorkItemByUriInRevisionResponse();
	}

	public GetWorkItemByUriInRevisionWithFields createGetWorkItemByUriInRevisionWithFields() {
		return new GetWorkItemByUriInRevisionWithFields();
	}

	public GetWorkItemByUriInRevisionWithFieldsResponse createGetWorkItemByUriInRevisionWithFieldsResponse() {
		return new GetWorkItemByUriInRevisionWithFieldsResponse();
	}

	public GetWorkItemByUriWithFields createGetWorkItemByUriWithFields() {
		return new GetWorkItemByUriWithFields();
	}

	public GetWorkItemByUriWithFieldsResponse createGetWorkItemByUriWithFieldsResponse() {
		return new GetWorkItemByUriWithFieldsResponse();
	}

	/**
	 * Builds the work-item count request; the count itself is read from GetWorkItemsCountResponse.
	 */
	public GetWorkItemsCount createGetWorkItemsCount() {
		return new GetWorkItemsCount();
	}

	public GetWorkItemsCountResponse createGetWorkItemsCountResponse() {
		return new GetWorkItemsCountResponse();
	}

	/**
	 * Work items linked to a revision come in plain and WithFields forms, ending the Get family.
	 */
	public GetWorkItemsLinkedToRevision createGetWorkItemsLinkedToRevision() {
		return new GetWorkItemsLinkedToRevision();
	}

	public GetWorkItemsLinkedToRevisionResponse createGetWorkItemsLinkedToRevisionResponse() {
		return new GetWorkItemsLinkedToRevisionResponse();
	}

	public GetWorkItemsLinkedToRevisionWithFields createGetWorkItemsLinkedToRevisionWithFields() {
		return new GetWorkItemsLinkedToRevisionWithFields();
	}

	public GetWorkItemsLinkedToRevisionWithFieldsResponse createGetWorkItemsLinkedToRevisionWithFieldsResponse() {
		return new GetWorkItemsLinkedToRevisionWithFieldsResponse();
	}

	/**
	 * The two Is-prefixed pairs follow: history availability and resolved-comment status.
	 */
	public IsHistoryAvailable createIsHistoryAvailable() {
		return new IsHistoryAvailable();
	}

	public IsHistoryAvailableResponse createIsHistoryAvailableResponse() {
		return new IsHistoryAvailableResponse();
	}

	/**
	 * IsResolvedComment only queries; setting the status uses the SetResolvedComment pair further
	 * down.
	 */
	public IsResolvedComment createIsResolvedComment() {
		return new IsResolvedComment();
	}

	public IsResolvedCommentResponse createIsResolvedCommentResponse() {
		return new IsResolvedCommentResponse();
	}

	/**
	 * The List-prefixed pairs start here: activity sources, then all, group and project
	 * activities, each also in a GlobalIds form.
	 */
	public ListActivitySources createListActivitySources() {
		return new ListActivitySources();
	}

	public ListActivitySourcesResponse createListActivitySourcesResponse() {
		return new ListActivitySourcesResponse();
	}

	public ListAllActivities createListAllActivities() {
		return new ListAllActivities();
	}

	public ListAllActivitiesResponse createListAllActivitiesResponse() {
		return new ListAllActivitiesResponse();
	}

	/**
	 * The GlobalIds lists are separate classes from the full activity lists; a single activity by
	 * global id is fetched through GetActivityByGlobalId.
	 */
	public ListAllActivitiesGlobalIds createListAllActivitiesGlobalIds() {
		return new ListAllActivitiesGlobalIds();
	}

	public ListAllActivitiesGlobalIdsResponse createListAllActivitiesGlobalIdsResponse() {
		return new ListAllActivitiesGlobalIdsResponse();
	}

	/**
	 * Group activities come in full and GlobalIds forms, like the all and project lists.
	 */
	public ListGroupActivities createListGroupActivities() {
		return new ListGroupActivities();
	}

	public ListGroupActivitiesResponse createListGroupActivitiesResponse() {
		return new ListGroupActivitiesResponse();
	}

	public ListGroupActivitiesGlobalIds createListGroupActivitiesGlobalIds() {
		return new ListGroupActivitiesGlobalIds();
	}

	public ListGroupActivitiesGlobalIdsResponse createListGroupActivitiesGlobalIdsResponse() {
		return new ListGroupActivitiesGlobalIdsResponse();
	}

	public ListProjectActivities createListProjectActivities() {
		return new ListProjectActivities();
	}

	public ListProjectActivitiesResponse createListProjectActivitiesResponse() {
		return new ListProjectActivitiesResponse();
	}

	public ListProjectActivitiesGlobalIds createListProjectActivitiesGlobalIds() {
		return new ListProjectActivitiesGlobalIds();
	}

	public ListProjectActivitiesGlobalIdsResponse createListProjectActivitiesGlobalIdsResponse() {
		return new ListProjectActivitiesGlobalIdsResponse();
	}

	/**
	 * The two Move pairs target a document or a module and are distinct classes with separate
	 * responses.
	 */
	public MoveWorkItemToDocument createMoveWorkItemToDocument() {
		return new MoveWorkItemToDocument();
	}

	public MoveWorkItemToDocumentResponse createMoveWorkItemToDocumentResponse() {
		return new MoveWorkItemToDocumentResponse();
	}

	public MoveWorkItemToModule createMoveWorkItemToModule() {
		return new MoveWorkItemToModule();
	}

	public MoveWorkItemToModuleResponse createMoveWorkItemToModuleResponse() {
		return new MoveWorkItemToModuleResponse();
	}

	/**
	 * The single Perform pair; resetting a workflow uses ResetWorkflow, and the initial action is
	 * found through GetInitialWorkflowAction.
	 */
	public PerformWorkflowAction createPerformWorkflowAction() {
		return new PerformWorkflowAction();
	}

	public PerformWorkflowActionResponse createPerformWorkflowActionResponse() {
		return new PerformWorkflowActionResponse();
	}

	/**
	 * The Query-prefixed pairs start here and run through createQueryWorkItemsLimitedResponse.
	 * Baselines come first, then module URIs, modules, revisions, wiki pages and work items.
	 */
	public QueryBaselines createQueryBaselines() {
		return new QueryBaselines();
	}

	public QueryBaselinesResponse createQueryBaselinesResponse() {
		return new QueryBaselinesResponse();
	}

	/**
	 * Module URI queries come in four forms: plain, BySQL, InBaseline and InBaselineBySQL. Each is
	 * a class of its own, so the caller picks the factory that matches the query it sends.
	 */
	public QueryModuleUris createQueryModuleUris() {
		return new QueryModuleUris();
	}

	public QueryModuleUrisResponse createQueryModuleUrisResponse() {
		return new QueryModuleUrisResponse();
	}

	/**
	 * The BySQL variant is a separate type; any query text is set on the returned object by the
	 * caller.
	 */
	public QueryModuleUrisBySQL createQueryModuleUrisBySQL() {
		return new QueryModuleUrisBySQL();
	}

	public QueryModuleUrisBySQLResponse createQueryModuleUrisBySQLResponse() {
		return new QueryModuleUrisBySQLResponse();
	}

	/**
	 * InBaseline variants are separate classes from their plain counterparts, and the baseline
	 * reference is filled in after construction.
	 */
	public QueryModuleUrisInBaseline createQueryModuleUrisInBaseline() {
		return new QueryModuleUrisInBaseline();
	}

	public QueryModuleUrisInBaselineResponse createQueryModuleUrisInBaselineResponse() {
		return new QueryModuleUrisInBaselineResponse();
	}

	public QueryModuleUrisInBaselineBySQL createQueryModuleUrisInBaselineBySQL() {
		return new QueryModuleUrisInBaselineBySQL();
	}

	public QueryModuleUrisInBaselineBySQLResponse createQueryModuleUrisInBaselineBySQLResponse() {
		return new QueryModuleUrisInBaselineBySQLResponse();
	}

	/**
	 * Full-module queries mirror the module URI queries in the same four forms.
	 */
	public QueryModules createQueryModules() {
		return new QueryModules();
	}

	public QueryModulesResponse createQueryModulesResponse() {
		return new QueryModulesResponse();
	}

	public QueryModulesBySQL createQueryModulesBySQL() {
		return new QueryModulesBySQL();
	}

	public QueryModulesBySQLResponse createQueryModulesBySQLResponse() {
		return new QueryModulesBySQLResponse();
	}

	public QueryModulesInBaseline createQueryModulesInBaseline() {
		return new QueryModulesInBaseline();
	}

	public QueryModulesInBaselineResponse createQueryModulesInBaselineResponse() {
		return new QueryModulesInBaselineResponse();
	}

	public QueryModulesInBaselineBySQL createQueryModulesInBaselineBySQL() {
		return new QueryModulesInBaselineBySQL();
	}

	public QueryModulesInBaselineBySQLResponse createQueryModulesInBaselineBySQLResponse() {
		return new QueryModulesInBaselineBySQLResponse();
	}

	/**
	 * Revision queries have a URI form and a full form, and no SQL or baseline variants are
	 * registered for them.
	 */
	public QueryRevisionUris createQueryRevisionUris() {
		return new QueryRevisionUris();
	}

	public QueryRevisionUrisResponse createQueryRevisionUrisResponse() {
		return new QueryRevisionUrisResponse();
	}

	public QueryRevisions createQueryRevisions() {
		return new QueryRevisions();
	}

	public QueryRevisionsResponse createQueryRevisionsResponse() {
		return new QueryRevisionsResponse();
	}

	/**
	 * Wiki-page URI queries use the same four forms as module URI queries.
	 */
	public QueryWikiPageUris createQueryWikiPageUris() {
		return new QueryWikiPageUris();
	}

	public QueryWikiPageUrisResponse createQueryWikiPageUrisResponse() {
		return new QueryWikiPageUrisResponse();
	}

	public QueryWikiPageUrisBySQL createQueryWikiPageUrisBySQL() {
		return new QueryWikiPageUrisBySQL();
	}

	public QueryWikiPageUrisBySQLResponse createQueryWikiPageUrisBySQLResponse() {
		return new QueryWikiPageUrisBySQLResponse();
	}

	public QueryWikiPageUrisInBaseline createQueryWikiPageUrisInBaseline() {
		return new QueryWikiPageUrisInBaseline();
	}

	public QueryWikiPageUrisInBaselineResponse createQueryWikiPageUrisInBaselineResponse() {
		return new QueryWikiPageUrisInBaselineResponse();
	}

	public QueryWikiPageUrisInBaselineBySQL createQueryWikiPageUrisInBaselineBySQL() {
		return new QueryWikiPageUrisInBaselineBySQL();
	}

	public QueryWikiPageUrisInBaselineBySQLResponse createQueryWikiPageUrisInBaselineBySQLResponse() {
		return new QueryWikiPageUrisInBaselineBySQLResponse();
	}

	/**
	 * Full wiki-page queries mirror the wiki-page URI queries in the same four forms.
	 */
	public QueryWikiPages createQueryWikiPages() {
		return new QueryWikiPages();
	}

	public QueryWikiPagesResponse createQueryWikiPagesResponse() {
		return new QueryWikiPagesResponse();
	}

	public QueryWikiPagesBySQL createQueryWikiPagesBySQL() {
		return new QueryWikiPagesBySQL();
	}

	public QueryWikiPagesBySQLResponse createQueryWikiPagesBySQLResponse() {
		return new QueryWikiPagesBySQLResponse();
	}

	public QueryWikiPagesInBaseline createQueryWikiPagesInBaseline() {
		return new QueryWikiPagesInBaseline();
	}

	public QueryWikiPagesInBaselineResponse createQueryWikiPagesInBaselineResponse() {
		return new QueryWikiPagesInBaselineResponse();
	}

	public QueryWikiPagesInBaselineBySQL createQueryWikiPagesInBaselineBySQL() {
		return new QueryWikiPagesInBaselineBySQL();
	}

	public QueryWikiPagesInBaselineBySQLResponse createQueryWikiPagesInBaselineBySQLResponse() {
		return new QueryWikiPagesInBaselineBySQLResponse();
	}

	/**
	 * Work-item URI queries add Limited forms to the four-form pattern, for six classes including
	 * InBaselineLimited.
	 */
	public QueryWorkItemUris createQueryWorkItemUris() {
		return new QueryWorkItemUris();
	}

	public QueryWorkItemUrisResponse createQueryWorkItemUrisResponse() {
		return new QueryWorkItemUrisResponse();
	}

	public QueryWorkItemUrisBySQL createQueryWorkItemUrisBySQL() {
		return new QueryWorkItemUrisBySQL();
	}

	public QueryWorkItemUrisBySQLResponse createQueryWorkItemUrisBySQLResponse() {
		return new QueryWorkItemUrisBySQLResponse();
	}

	public QueryWorkItemUrisInBaseline createQueryWorkItemUrisInBaseline() {
		return new QueryWorkItemUrisInBaseline();
	}

	public QueryWorkItemUrisInBaselineResponse createQueryWorkItemUrisInBaselineResponse() {
		return new QueryWorkItemUrisInBaselineResponse();
	}

	public QueryWorkItemUrisInBaselineBySQL createQueryWorkItemUrisInBaselineBySQL() {
		return new QueryWorkItemUrisInBaselineBySQL();
	}

	public QueryWorkItemUrisInBaselineBySQLResponse createQueryWorkItemUrisInBaselineBySQLResponse() {
		return new QueryWorkItemUrisInBaselineBySQLResponse();
	}

	/**
	 * The Limited variants are distinct classes; the caller sets any limit value on the object
	 * this returns.
	 */
	public QueryWorkItemUrisInBaselineLimited createQueryWorkItemUrisInBaselineLimited() {
		return new QueryWorkItemUrisInBaselineLimited();
	}

	public QueryWorkItemUrisInBaselineLimitedResponse createQueryWorkItemUrisInBaselineLimitedResponse() {
		return new QueryWorkItemUrisInBaselineLimitedResponse();
	}

	/**
	 * The plain Limited URI query, separate from its InBaseline counterpart above.
	 */
	public QueryWorkItemUrisLimited createQueryWorkItemUrisLimited() {
		return new QueryWorkItemUrisLimited();
	}

	public QueryWorkItemUrisLimitedResponse createQueryWorkItemUrisLimitedResponse() {
		return new QueryWorkItemUrisLimitedResponse();
	}

	/**
	 * Full work-item queries have the most forms: plain, BySQL, InBaseline, InBaselineBySQL,
	 * InBaselineLimited, InRevision, InRevisionLimited and Limited.
	 */
	public QueryWorkItems createQueryWorkItems() {
		return new QueryWorkItems();
	}

	public QueryWorkItemsResponse createQueryWorkItemsResponse() {
		return new QueryWorkItemsResponse();
	}

	public QueryWorkItemsBySQL createQueryWorkItemsBySQL() {
		return new QueryWorkItemsBySQL();
	}

	public QueryWorkItemsBySQLResponse createQueryWorkItemsBySQLResponse() {
		return new QueryWorkItemsBySQLResponse();
	}

	public QueryWorkItemsInBaseline createQueryWorkItemsInBaseline() {
		return new QueryWorkItemsInBaseline();
	}

	public QueryWorkItemsInBaselineResponse createQueryWorkItemsInBaselineResponse() {
		return new QueryWorkItemsInBaselineResponse();
	}

	public QueryWorkItemsInBaselineBySQL createQueryWorkItemsInBaselineBySQL() {
		return new QueryWorkItemsInBaselineBySQL();
	}

	public QueryWorkItemsInBaselineBySQLResponse createQueryWorkItemsInBaselineBySQLResponse() {
		return new QueryWorkItemsInBaselineBySQLResponse();
	}

	public QueryWorkItemsInBaselineLimited createQueryWorkItemsInBaselineLimited() {
		return new QueryWorkItemsInBaselineLimited();
	}

	public QueryWorkItemsInBaselineLimitedResponse createQueryWorkItemsInBaselineLimitedResponse() {
		return new QueryWorkItemsInBaselineLimitedResponse();
	}

	/**
	 * InRevision forms exist only for full work-item queries in this factory, with plain and
	 * Limited variants.
	 */
	public QueryWorkItemsInRevision createQueryWorkItemsInRevision() {
		return new QueryWorkItemsInRevision();
	}

	public QueryWorkItemsInRevisionResponse createQueryWorkItemsInRevisionResponse() {
		return new QueryWorkItemsInRevisionResponse();
	}

	public QueryWorkItemsInRevisionLimited createQueryWorkItemsInRevisionLimited() {
		return new QueryWorkItemsInRevisionLimited();
	}

	public QueryWorkItemsInRevisionLimitedResponse createQueryWorkItemsInRevisionLimitedResponse() {
		return new QueryWorkItemsInRevisionLimitedResponse();
	}

	/**
	 * The last Query pair, the plain Limited work-item query.
	 */
	public QueryWorkItemsLimited createQueryWorkItemsLimited() {
		return new QueryWorkItemsLimited();
	}

	public QueryWorkItemsLimitedResponse createQueryWorkItemsLimitedResponse() {
		return new QueryWorkItemsLimitedResponse();
	}

	/**
	 * The Remove-prefixed pairs start here and mirror most Add pairs: approvee, assignee,
	 * category, external revision, external item, hyperlink, linked item, linked revision and
	 * constraint.
	 */
	public RemoveApprovee createRemoveApprovee() {
		return new RemoveApprovee();
	}

	public RemoveApproveeResponse createRemoveApproveeResponse() {
		return new RemoveApproveeResponse();
	}

	public RemoveAssignee createRemoveAssignee() {
		return new RemoveAssignee();
	}

	public RemoveAssigneeResponse createRemoveAssigneeResponse() {
		return new RemoveAssigneeResponse();
	}

	public RemoveCategory createRemoveCategory() {
		return new RemoveCategory();
	}

	public RemoveCategoryResponse createRemoveCategoryResponse() {
		return new RemoveCategoryResponse();
	}

	public RemoveExternalLinkedRevision createRemoveExternalLinkedRevision() {
		return new RemoveExternalLinkedRevision();
	}

	public RemoveExternalLinkedRevisionResponse createRemoveExternalLinkedRevisionResponse() {
		return new RemoveExternalLinkedRevisionResponse();
	}

	public RemoveExternallyLinkedItem createRemoveExternallyLinkedItem() {
		return new RemoveExternallyLinkedItem();
	}

	public RemoveExternallyLinkedItemResponse createRemoveExternallyLinkedItemResponse() {
		return new RemoveExternallyLinkedItemResponse();
	}

	public RemoveHyperlink createRemoveHyperlink() {
		return new RemoveHyperlink();
	}

	public RemoveHyperlinkResponse createRemoveHyperlinkResponse() {
		return new RemoveHyperlinkResponse();
	}

	public RemoveLinkedItem createRemoveLinkedItem() {
		return new RemoveLinkedItem();
	}

	public RemoveLinkedItemResponse createRemoveLinkedItemResponse() {
		return new RemoveLinkedItemResponse();
	}

	public RemoveLinkedRevision createRemoveLinkedRevision() {
		return new RemoveLinkedRevision();
	}

	public RemoveLinkedRevisionResponse createRemoveLinkedRevisionResponse() {
		return new RemoveLinkedRevisionResponse();
	}

	/**
	 * Declared with a different spelling from AddPlaningContraint, so each name must match its own
	 * class exactly.
	 */
	public RemovePlaningConstraint createRemovePlaningConstraint() {
		return new RemovePlaningConstraint();
	}

	public RemovePlaningConstraintResponse createRemovePlaningConstraintResponse() {
		return new RemovePlaningConstraintResponse();
	}

	/**
	 * ResetWorkflow is a standalone pair next to PerformWorkflowAction.
	 */
	public ResetWorkflow createResetWorkflow() {
		return new ResetWorkflow();
	}

	public ResetWorkflowResponse createResetWorkflowResponse() {
		return new ResetWorkflowResponse();
	}

	/**
	 * The two Reuse pairs cover documents and modules, and the UpdateDerived pairs further down
	 * build the follow-up requests.
	 */
	public ReuseDocument createReuseDocument() {
		return new ReuseDocument();
	}

	public ReuseDocumentResponse createReuseDocumentResponse() {
		return new ReuseDocumentResponse();
	}

	public ReuseModule createReuseModule() {
		return new ReuseModule();
	}

	public ReuseModuleResponse createReuseModuleResponse() {
		return new ReuseModuleResponse();
	}

	/**
	 * The Set-prefixed pairs start here: comment tags, custom field, fields to null, localized
	 * description and title, and resolved comment.
	 */
	public SetCommentTags createSetCommentTags() {
		return new SetCommentTags();
	}

	public SetCommentTagsResponse createSetCommentTagsResponse() {
		return new SetCommentTagsResponse();
	}

	/**
	 * Builds the write request for a custom field; reading uses GetCustomField. Both objects are
	 * created empty.
	 */
	public SetCustomField createSetCustomField() {
		return new SetCustomField();
	}

	public SetCustomFieldResponse createSetCustomFieldResponse() {
		return new SetCustomFieldResponse();
	}

	/**
	 * SetFieldsNull is its own class; the fields to clear are listed on the object by the caller.
	 */
	public SetFieldsNull createSetFieldsNull() {
		return new SetFieldsNull();
	}

	public SetFieldsNullResponse createSetFieldsNullResponse() {
		return new SetFieldsNullResponse();
	}

	/**
	 * The localized Set pairs match the Get lookups for description and title, though no Set form
	 * exists for the Field-suffixed lookups.
	 */
	public SetLocalizedWorkItemDescription createSetLocalizedWorkItemDescription() {
		return new SetLocalizedWorkItemDescription();
	}

	public SetLocalizedWorkItemDescriptionResponse createSetLocalizedWorkItemDescriptionResponse() {
		return new SetLocalizedWorkItemDescriptionResponse();
	}

	public SetLocalizedWorkItemTitle createSetLocalizedWorkItemTitle() {
		return new SetLocalizedWorkItemTitle();
	}

	public SetLocalizedWorkItemTitleResponse createSetLocalizedWorkItemTitleResponse() {
		return new SetLocalizedWorkItemTitleResponse();
	}

	/**
	 * Writes the resolved-comment status that IsResolvedComment reads.
	 */
	public SetResolvedComment createSetResolvedComment() {
		return new SetResolvedComment();
	}

	public SetResolvedCommentResponse createSetResolvedCommentResponse() {
		return new SetResolvedCommentResponse();
	}

	/**
	 * The Update-prefixed pairs start here: attachment, baseline, derived document, derived
	 * module, module, title heading and work item.
	 */
	public UpdateAttachment createUpdateAttachment() {
		return new UpdateAttachment();
	}

	public UpdateAttachmentResponse createUpdateAttachmentResponse() {
		return new UpdateAttachmentResponse();
	}

	public UpdateBaseline createUpdateBaseline() {
		return new UpdateBaseline();
	}

	public UpdateBaselineResponse createUpdateBaselineResponse() {
		return new UpdateBaselineResponse();
	}

	/**
	 * The derived-document and derived-module updates are separate classes from the Reuse requests
	 * above.
	 */
	public UpdateDerivedDocument createUpdateDerivedDocument() {
		return new UpdateDerivedDocument();
	}

	public UpdateDerivedDocumentResponse createUpdateDerivedDocumentResponse() {
		return new UpdateDerivedDocumentResponse();
	}

	public UpdateDerivedModule createUpdateDerivedModule() {
		return new UpdateDerivedModule();
	}

	public UpdateDerivedModuleResponse createUpdateDerivedModuleResponse() {
		return new UpdateDerivedModuleResponse();
	}

	/**
	 * Returns a new UpdateModule; its creation and deletion counterparts are CreateModule and
	 * DeleteModule.
	 */
	public UpdateModule createUpdateModule() {
		return new UpdateModule();
	}

	public UpdateModuleResponse createUpdateModuleResponse() {
		return new UpdateModuleResponse();
	}

	/**
	 * A standalone pair for title headings in a document, separate from UpdateModule.
	 */
	public UpdateTitleHeadingInDocument createUpdateTitleHeadingInDocument() {
		return new UpdateTitleHeadingInDocument();
	}

	public UpdateTitleHeadingInDocumentResponse createUpdateTitleHeadingInDocumentResponse() {
		return new UpdateTitleHeadingInDocumentResponse();
	}

	/**
	 * The last request type in the factory. Like every other method here, it returns a new object
	 * on each call and holds nothing back in the factory.
	 */
	public UpdateWorkItem createUpdateWorkItem() {
		return new UpdateWorkItem();
	}

	/**
	 * Closes the final pair. Adding a binding class to this package means adding a matching method
	 * in the same form, so a context built from the package learns about the class.
	 */
	public UpdateWorkItemResponse createUpdateWorkItemResponse() {
		return new UpdateWorkItemResponse();
	}

}
