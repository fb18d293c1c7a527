package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit definition of TFS work item REST API. */
public interface IWorkItemRestClient extends IRetrofitApi {

	/**
	 * The maximum number of work item IDs that the REST API will return per query. If this is exceeded, the API will
	 * report an error.
	 */
	int MAX_IDS_PER_QUERY_RESULT = 19999;

	/**
	 * Number of work items that will be requested in one go via the REST API. If you just request too many items at
	 * once, the REST API may report an error.
	 */
	int WORK_ITEMS_PER_CALL = 150;

	/** Option identifying which kind of relations should be expanded when requesting work item details. */
	String EXPAND_RELATIONS = "relations";

	/** The REST API call for requesting the work item relation types. */
	@GET("_apis/wit/workitemrelationtypes?api-version=6.0")
	GetWorkItemRelationTypesResponse getWorkItemRelationTypes() throws ServiceCallException;

	/** The REST API call for getting all work item link updates of a collection. */
	@GET("_apis/wit/reporting/workitemlinks?api-version=6.0")
	GetWorkItemLinkUpdatesResponse getWorkItemLinkUpdates(
			@Query("linkTypes") @Nullable String relationTypesJoined,
			@Query("types") @Nullable String workItemTypesJoined,
			@Query("startDateTime") @Nullable Instant startDateTime,
			@Query("continuationToken") @Nullable String continuationToken
	) throws ServiceCallException;

	/** The REST API call for getting all work item link updates of a project. */
	@GET("{project}/_apis/wit/reporting/workitemlinks?api-version=6.0")
	GetWorkItemLinkUpdatesResponse getWorkItemLinkUpdatesForProject(
			@Path("project") String projectName,
			@Query("linkTypes") @Nullable String relationTypesJoined,
			@Query("types") @Nullable String workItemTypesJoined,
			@Query("startDateTime") @Nullable Instant startDateTime,
			@Query("continuationToken") @Nullable String continuationToken
	) throws ServiceCallException;

	/** The REST API call for the WIQL querying service. */
	@POST("_apis/wit/wiql?api-version=5.0&$top=19999")
	@Headers("Content-Type: application/json")
	WorkItemIds getWorkItemIds(@Body WiqlQuery query) throws ServiceCallException;

	/**
	 * The REST API call for retrieving a list of TFS work items (by their IDs) with their details (including related
	 * work items).
	 */
	@GET("_apis/wit/workitems?api-version=1.0" + "&$expand=" + EXPAND_RELATIONS)
	WorkItems getWorkItemsWithRelations(
			@Query("ids") String joinedIds
	) throws ServiceCallException;

	/** The REST API call for retrieving a list of TFS work items (by their IDs) with their details. */
	@GET("_apis/wit/workitems?api-version=1.0")
	WorkItems getWorkItems(
			@Query("ids") String joinedIds,
			@Query("fields") String joinedFields
	) throws ServiceCallException;

	/** The REST API call for getting all revisions of a work item. */
	@GET("_apis/wit/workitems/{id}/revisions?api-version=1.0")
	WorkItems getWorkItemRevision(
			@Path("id") String workItemId, @Query("$skip") int skip, @Query("$expand") String expand
	) throws ServiceCallException;

	/**
	 * The REST API call for getting the definitions of all TFS work fields. The definitions contain human-readable
	 * names and the internal ids. Note: fields are not system specific and contain both built-in ones and custom
	 * names.
	 */
	@GET("_apis/wit/fields?api-version=1.0")
	FieldTypes getFieldDefinitions() throws ServiceCallException;

	/** Container class receiving a list of work item identifiers. */
	class WorkItemIds {

		/** All work items. */
		@JsonProperty("workItems")
		private List<SparseTfsWorkItem> workItems;

		/** The ids of all work items. */
		public List<String> getWorkItemIds() {
			// The ids come back in the order the service listed the work items, one id per entry.
			return CollectionUtils.map(workItems, SparseTfsWorkItem::getId);
		}

		/**
		 * Jackson builds instances through this constructor because the class has no no-argument
		 * constructor. The JSON key must stay "workItems" to match the field annotation.
		 */
		@JsonCreator
		public WorkItemIds(@JsonProperty("workItems") List<SparseTfsWorkItem> workItems) {
			this.workItems = workItems;
		}
	}

	/** TFS work item only consisting of its ID. */
	class SparseTfsWorkItem {

		/** The work item id. */
		@JsonProperty("id")
		private String id;

		/** The work item id. */
		public String getId() {
			return id;
		}

		/**
		 * Jackson has no no-argument constructor here, so it must use this creator. The id is kept
		 * as text even though link updates report ids as int.
		 */
		@JsonCreator
		public SparseTfsWorkItem(@JsonProperty("id") String id) {
			this.id = id;
		}
	}

	/** Container class for a list of work items. */
	class WorkItems {

		/** The name of the JSON property which contains the array of work items. */
		private static final String VALUE_PROPERTY = "value";

		/** All workItems items. */
		@JsonProperty(VALUE_PROPERTY)
		private final List<TfsWorkItem> workItems;

		/**
		 * The work item array is read from the "value" key, for both the batch and the revision
		 * endpoints.
		 */
		@JsonCreator
		public WorkItems(@JsonProperty(VALUE_PROPERTY) List<TfsWorkItem> workItems) {
			this.workItems = workItems;
		}

		/** All workItems items. */
		public List<TfsWorkItem> getWorkItems() {
			return workItems;
		}
	}

	/** Represents a container for user information. */
	record UserContainer(
			/** The user's display name. */
			@JsonProperty("displayName") String displayName,

			/** The unique name of the user. */
			@JsonProperty("uniqueName") String uniqueName) {

		/**
		 * The compact canonical constructor is marked as the creator, so Jackson binds both record
		 * components by their property names.
		 */
		@JsonCreator
		public UserContainer {
		}

		@Override
		public String toString() {
			// Renders as display name followed by the unique name in angle brackets. Missing parts
			// print as "null", e.g. "null <null>" when both are absent.
			return displayName + " <" + uniqueName + ">";
		}
	}

	/** Container for all TFS field types. */
	class FieldTypes {

		/** List of field type descriptions. */
		@JsonProperty("value")
		private List<Type> types;

		/**
		 * Returns a bi-directional map of field names (key) and internal field ids (values) for all TFS field types.
		 */
		public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
			// Keys are human-readable field names and values are reference names, so lookups work
			// in both directions. A field named "State" with reference name "System.State" can be
			// found by either string.
			BidirectionalMap<String, String> bimap = new BidirectionalMap<>();
			// The types list is filled only by Jackson from the "value" array. The class has no
			// constructor that sets it.
			for (Type type : types) {
				bimap.put(type.getName(), type.getReferenceName());
			}
			return bimap;
		}

		private static class Type {

			/** The human-readable field name. */
			@JsonProperty("name")
			String name;

			/** The internal field id. */
			@JsonProperty("referenceName")
			String referenceName;

			/** Returns the internal field id. */
			public String getReferenceName() {
				return referenceName;
			}

			/** Returns the name of the field. */
			public String getName() {
				return name;
			}
		}
	}

	/** Container class wrapping a WIQL query. */
	class WiqlQuery {
		@JsonProperty("query")
		private final String query;

		/**
		 * There is no JsonCreator because this class is only written as a request body, never
		 * read. It serializes to an object with a single "query" key.
		 */
		public WiqlQuery(String query) {
			this.query = query;
		}

		@Override
		public String toString() {
			return query;
		}

		@Override
		public boolean equals(Object obj) {
			// instanceof is false for null, so equals(null) returns false without a separate
			// check.
			if (obj instanceof WiqlQuery) {
				WiqlQuery other = (WiqlQuery) obj;
				return Objects.equals(other.query, query);
			}

			return false;
		}

		@Override
		public int hashCode() {
			// This is consistent with equals because it hashes the same single field. A null query
			// hashes to 31, the value of Objects.hash with one null element.
			return Objects.hash(query);
		}
	}

	/** Response from Azure DevOps REST API about its work item relation types. */
	class GetWorkItemRelationTypesResponse {

		/** The total number of relations. */
		@JsonProperty("count")
		private final int count;

		/** The collection of work item relation types. */
		@JsonProperty("value")
		private final List<WorkItemRelationType> relations;

		/** Constructor */
		@JsonCreator
		public GetWorkItemRelationTypesResponse(
				@JsonProperty("count") int count,
				@JsonProperty("value") List<WorkItemRelationType> relations
		) {
			// The count is taken as reported by the server. It is not derived from the size of the
			// relations list.
			this.count = count;
			this.relations = relations;
		}

		/** Returns the total number of relations. */
		public int getCount() {
			return count;
		}

		/** Returns the collection of work item relation types. */
		public List<WorkItemRelationType> getRelations() {
			return relations;
		}

		/** Representation of a single relation type. */
		public static class WorkItemRelationType {

			/** A map of attributes describing the relation type. */
			@JsonProperty("attributes")
			private final AttributesBase attributes;

			/** String representing the name of an attribute. */
			@JsonProperty("name")
			private final String name;

			/** The name of reference. */
			@JsonProperty("referenceName")
			private final String referenceName;

			/** The REST API url of the relation type. */
			@JsonProperty("url")
			private final String url;

			/** Constructor */
			@JsonCreator
			public WorkItemRelationType(
					@JsonProperty("attributes") AttributesBase attributes,
					@JsonProperty("name") String name,
					@JsonProperty("referenceName") String referenceName,
					@JsonProperty("url") String url
			) {
				this.attributes = attributes;
				this.name = name;
				this.referenceName = referenceName;
				this.url = url;
			}

			/** Returns a map of attributes describing the relation type. */
			public AttributesBase getAttributes() {
				return attributes;
			}

			/** Returns a string representing the name of an attribute. */
			public String getName() {
				return name;
			}

			/** Returns the name of reference. */
			public String getReferenceName() {
				return referenceName;
			}

			/** Returns the REST API url of the relation type. */
			public String getUrl() {
				return url;
			}

			/** The base class of all attributes of a relation type. */
			@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
					property = "usage",
					defaultImpl = AttributesBase.class,
					visible = true)
			@JsonSubTypes({
					// The "usage" property selects the subclass. "workItemLink" maps to
					// WorkItemLinkAttributes and "resourceLink" maps to ResourceLinkAttributes.
					// Any other or missing value falls back to AttributesBase through defaultImpl.
					// Because visible is true, "usage" is also passed into the constructors
					// instead of being consumed by type resolution.
					@JsonSubTypes.Type(WorkItemLinkAttributes.class),
					@JsonSubTypes.Type(ResourceLinkAttributes.class)
			})
			public static class AttributesBase {

				/** The effective usage of the relation type (see {@link WorkItemLinkAttributes} and {@link ResourceLinkAttributes}). */
				@JsonProperty("usage")
				private final String usage;

				/**
				 * Whether the link type can be modified. For example, changing the acyclic attribute of the `System.LinkTypes.Hierarchy` attribute is not
				 * permitted.
				 */
				@JsonProperty("editable")
				private final boolean editable;

				/**
				 * Whether the link instance can be created / modified / deleted. If disabled, only the link type definition remains.
				 */
				@JsonProperty("enabled")
				private final boolean enabled;

				/** Constructor */
				@JsonCreator
				public AttributesBase(@JsonProperty("usage") String usage,
						@JsonProperty("editable") boolean editable,
						@JsonProperty("enabled") boolean enabled) {
					// All three values come straight from JSON. Missing booleans arrive as false.
					this.usage = usage;
					this.editable = editable;
					this.enabled = enabled;
				}

				/** The effective usage of the relation type (see {@link WorkItemLinkAttributes} and {@link ResourceLinkAttributes}). */
				public String getUsage() {
					return usage;
				}

				/**
				 * Whether the link type can be modified. For example, changing the acyclic attribute of the `System.LinkTypes.Hierarchy` attribute is not
				 * permitted.
				 */
				public boolean isEditable() {
					return editable;
				}

				/**
				 * Whether the link instance can be created / modified / deleted. If disabled, only the link type definition remains.
				 */
				public boolean isEnabled() {
					return enabled;
				}

				/** Flag to quickly identify work item links. */
				public boolean isWorkItemLink() {
					// This is false for the base class and for resource links. Only
					// WorkItemLinkAttributes overrides it, so callers can tell work item links
					// apart without instanceof checks.
					return false;
				}
			}

			/** Attributes of work item link type relations. */
			@JsonTypeName("workItemLink")
			public static class WorkItemLinkAttributes extends AttributesBase {

				/**
				 * If true, the link type cannot create cycles. A cycle is said to exist 1. if a `Source` work item directly links to the `Target` of the same
				 * link type. 2. in case of chained links across the link type. For Example: `Work Item A` -[Duplicate Of]-> `Work Item B` -[Duplicate
				 * Of]-> `Work Item C`.
				 */
				@JsonProperty("acyclic")
				private final boolean acyclic;

				/**
				 * If true, link type is directional, i.e. it cannot be read from target to source. Bi-directional link types on the other hand can be read
				 * from target to source and vice-versa since additional information about the direction of the link is stored.
				 */
				@JsonProperty("directional")
				private final boolean directional;

				/**
				 * If true, the `Source` work item is constrained to 1 `Target`. For example, a `Parent` work item cannot have multiple `Children` since the
				 * child work item will be assigned to exactly one `Parent`. In contrast, non-single-target link types can have many work items linked from
				 * the `Source` work item.
				 */
				@JsonProperty("singleTarget")
				private final boolean singleTarget;

				/**
				 * The topology of the link type may be `network` or `tree`. It impacts how chaining is verified for work item links. In a tree, the work
				 * items cannot have multiple parents. In a network, the work items can have multiple parents.
				 */
				@JsonProperty("topology")
				private final String topology;

				/**
				 * If present, it impacts the direction of the link. If `true`, the `Source` work item of the link will always represent backlinks, i.e. it is
				 * the parent side of the link. If `false`, the `Source` work item will always be the dependent side of the link. If present and link type is
				 * forward, then the `Source` work item is the dependent side of the link.
				 */
				@JsonProperty("isForward")
				private final @Nullable Boolean forward;

				/**
				 * Descriptive identifier for the terminology used for the target work item link. The value refers to the remote name of the reverse link type
				 * and can be different or the same as the normal not forward descriptive identifier. The identifier is present only if the `type` of
				 * attacment is `WorkItemLink`. The source of the retrieved link provides this field value.
				 */
				@JsonProperty("oppositeEndReferenceName")
				private final @Nullable String oppositeEndReferenceName;

				/** Constructor */
				@JsonCreator
				public WorkItemLinkAttributes(@JsonProperty("usage") String usage,
						@JsonProperty("editable") boolean editable,
						@JsonProperty("enabled") boolean enabled,
						@JsonProperty("acyclic") boolean acyclic,
						@JsonProperty("directional") boolean directional,
						@JsonProperty("singleTarget") boolean singleTarget,
						@JsonProperty("topology") String topology,
						@JsonProperty("isForward") @Nullable Boolean forward,
						@JsonProperty("oppositeEndReferenceName") @Nullable String oppositeEndReferenceName) {
					// Java requires the super call to come first. The shared usage, editable and
					// enabled values are stored in the base class before the link-specific fields.
					super(usage, editable, enabled);
					this.acyclic = acyclic;
					this.directional = directional;
					this.singleTarget = singleTarget;
					this.topology = topology;
					this.forward = forward;
					this.oppositeEndReferenceName = oppositeEndReferenceName;
				}

				@Override
				public boolean isWorkItemLink() {
					// This must stay true so code that filters on isWorkItemLink picks up
					// instances of this subtype.
					return true;
				}

				/**
				 * If true, the link type cannot create cycles. A cycle is said to exist 1. if a `Source` work item directly links to the `Target` of the
				 * same link type. 2. in case of chained links across the link type. For Example: `Work Item A` -[Duplicate Of]-> `Work Item B` -[Duplicate
				 * Of]-> `Work Item C`.
				 */
				public boolean isAcyclic() {
					return acyclic;
				}

				/**
				 * If true, link type is directional, i.e. it cannot be read from target to source. Bi-directional link types on the other hand can be read
				 * from target to source and vice-versa since additional information about the direction of the link is stored.
				 */
				public boolean isDirectional() {
					return directional;
				}

				/**
				 * If true, link type is bi-directional, i.e. it can be read from target to source. Bi-directional link types store additional information
				 * about the direction of the link and can be traversed either from source to target or inverse.
				 * <p>
				 * This is computed as !{@link #isDirectional()}.
				 */
				public boolean isBidirectional() {
					// Always the negation of the stored flag. For example, directional false
					// yields bidirectional true. No separate JSON property exists for it.
					return !isDirectional();
				}

				/**
				 * If true, the `Source` work item is constrained to 1 `Target`. For example, a `Parent` work item cannot have multiple `Children` since the
				 * child work item will be assigned to exactly one `Parent`. In contrast, non-single-target link types can have many work items linked from
				 * the `Source` work item.
				 */
				public boolean isSingleTarget() {
					return singleTarget;
				}

				/**
				 * The topology of the link type may be `network` or `tree`. It impacts how chaining is verified for work item links. In a tree, the work
				 * items cannot have multiple parents. In a network, the work items can have multiple parents.
				 */
				public String getTopology() {
					return topology;
				}

				/**
				 * If present, it impacts the direction of the link. If `true`, the `Source` work item of the link will always represent backlinks, i.e. it
				 * is the parent side of the link. If `false`, the `Source` work item will always be the dependent side of the link. If present and link type
				 * is forward, then the `Source` work item is the dependent side of the link.
				 */
				public Boolean isForward() {
					// This returns null when "isForward" was absent. Assigning the result to a
					// primitive boolean would throw a NullPointerException on unboxing.
					return forward;
				}

				/**
				 * Descriptive identifier for the terminology used for the target work item link. The value refers to the remote name of the reverse link type
				 * and can be different or the same as the normal not forward descriptive identifier. The identifier is present only if the `type` of
				 * attacment is `WorkItemLink`. The source of the retrieved link provides this field value.
				 */
				public String getOppositeEndReferenceName() {
					// This may be null, because the JSON property is optional for this type.
					return oppositeEndReferenceName;
				}
			}

			/** Attributes of resource link type relations. */
			@JsonTypeName("resourceLink")
			public static class ResourceLinkAttributes extends AttributesBase {

				/** Constructor */
				@JsonCreator
				public ResourceLinkAttributes(@JsonProperty("usage") String usage,
						@JsonProperty("editable") boolean editable,
						@JsonProperty("enabled") boolean enabled) {
					// Resource links carry no attributes beyond the base ones, so this only
					// forwards to the base constructor.
					super(usage, editable, enabled);
				}
			}
		}
	}

	/** Response from Azure DevOps REST API about the link relations between work items. */
	class GetWorkItemLinkUpdatesResponse {

		/**
		 * An opaque token that can be used for paging in case there are too many link updates for a single call. If this is outside a paged call it can
		 * be ignored.
		 */
		@JsonProperty("continuationToken")
		private final String continuationToken;

		/** An indication on whether this batch of work items represents the last page. */
		@JsonProperty("isLastBatch")
		private final boolean lastBatch;

		/** The collection of work item link updates. */
		@JsonProperty("values")
		private final List<WorkItemLinkUpdate> linkUpdates;

		/** Constructor */
		@JsonCreator
		public GetWorkItemLinkUpdatesResponse(
				@JsonProperty("continuationToken") String continuationToken,
				@JsonProperty("isLastBatch") boolean lastBatch,
				@JsonProperty("values") List<WorkItemLinkUpdate> linkUpdates
		) {
			// The token is passed back as the continuationToken query parameter of the next link
			// update call. The lastBatch flag, not an empty list, marks the last page.
			this.continuationToken = continuationToken;
			this.lastBatch = lastBatch;
			this.linkUpdates = linkUpdates;
		}

		/**
		 * Returns an opaque token that can be used for paging in case there are too many link updates for a single call. If this is outside a paged call
		 * it can be ignored.
		 */
		public String getContinuationToken() {
			return continuationToken;
		}

		/** Returns whether this batch of work items represents the last page. */
		public boolean isLastBatch() {
			return lastBatch;
		}

		/** Returns the collection of work item link updates. */
		public List<WorkItemLinkUpdate> getLinkUpdates() {
			// This is the page's list as bound from the "values" key, which is plural here, unlike
			// the "value" key of the other responses.
			return linkUpdates;
		}

		/**
		 * Represents an update to a link relation between two work items in the project. The update is complete in the sense that its attributes hint at
		 * the full link as far as we can tell from the information from this update. However, the operations `Add` and `Remove` actually commute with
		 * each other. Hence, if the link does not exist yet when removing it, there will be no effect on the final state.
		 */
		public static class WorkItemLinkUpdate {

			/** The relation type when links are created. Otherwise, contains `null` (the field is not omitted by TFS but contains the JSON literal `null`) */
			@JsonProperty("rel")
			private final String relationType;

			/** Additional details regarding the link and its updates. */
			@JsonProperty("attributes")
			private final Attributes attributes;

			/** Constructor */
			@JsonCreator
			public WorkItemLinkUpdate(
					@JsonProperty("rel") String relationType,
					@JsonProperty("attributes") Attributes attributes
			) {
				// The relation type may be null, because TFS sends a JSON null for updates that do
				// not create a link.
				this.relationType = relationType;
				this.attributes = attributes;
			}

			/**
			 * Returns the relation type when links are created. Otherwise, contains `null` (the field is not omitted by TFS but contains the JSON literal
			 * `null`)
			 */
			public String getRelationType() {
				// This is null for updates other than link creation. Use the attributes' link type
				// when a value is always needed.
				return relationType;
			}

			/** Returns additional details regarding the link and its updates. */
			public Attributes getAttributes() {
				return attributes;
			}

			/**
			 * Additional information regarding the link topology (starting with the endpoints of the link) and some general information about the update.
			 */
			public static class Attributes {

				/** The relation type of the link. */
				@JsonProperty("linkType")
				private final String linkType;

				/** The {@link SparseTfsWorkItem#getId() id} of the source / dependent of the link. */
				@JsonProperty("sourceId")
				private final int sourceItemId;

				/** The {@link SparseTfsWorkItem#getId() id} of the target / parent of the link. */
				@JsonProperty("targetId")
				private final int targetItemId;

				/** The flag indicating whether the link is active (or removed). */
				@JsonProperty("isActive")
				private final boolean active;

				/** The timestamp of last modification of the link. */
				@JsonProperty("changedDate")
				private final ZonedDateTime changedDate;

				/** Information of the user an action described by {@link #getOperation()} was triggered by. */
				@JsonProperty("changedBy")
				private final UserContainer changedBy;

				/**
				 * The type of modification.
				 * <ul>
				 * <li>`Add` means a new link was added between the two work items, if it did not exist yet. If it already <i>is</i> a link, nothing happened.
				 * <li>`Remove` means that a link was removed between the two work items, if it did exist before. If it did not exist, nothing happened.
				 * <li>`Change` means that an attribute of the link has changed, e.g. the comment attached to the link.
				 * </ul>
				 */
				@JsonProperty("changedOperation")
				private final String operation;

				/** The Azure DevOps-Assigned identifier of the project of the source of the link. */
				@JsonProperty("sourceProjectId")
				private final String sourceProjectId;

				/** The Azure DevOps-Assigned identifier of the project of the target of the link. */
				@JsonProperty("targetProjectId")
				private final String targetProjectId;

				/** Constructor */
				@JsonCreator
				public Attributes(
						@JsonProperty("linkType") String linkType,
						@JsonProperty("sourceId") int sourceItemId,
						@JsonProperty("targetId") int targetItemId,
						@JsonProperty("isActive") boolean active,
						@JsonProperty("changedDate") ZonedDateTime changedDate,
						@JsonProperty("changedBy") UserContainer changedBy,
						@JsonProperty("changedOperation") String operation,
						@JsonProperty("sourceProjectId") String sourceProjectId,
						@JsonProperty("targetProjectId") String targetProjectId
				) {
					// Each value is bound from the attributes object as sent. Because of the
					// commuting semantics of add and remove, the active flag reflects the link
					// state this update reports, not a replay of earlier updates.
					this.linkType = linkType;
					// Source and target ids arrive as JSON numbers and are stored as int. Compare
					// them with the text ids of SparseTfsWorkItem by converting one side.
					this.sourceItemId = sourceItemId;
					this.targetItemId = targetItemId;
					this.active = active;
					// The changed date keeps the offset given in the response, because the type is
					// ZonedDateTime rather than Instant.
					this.changedDate = changedDate;
					this.changedBy = changedBy;
					this.operation = operation;
					this.sourceProjectId = sourceProjectId;
					this.targetProjectId = targetProjectId;
				}

				/** Returns the relation type of the link. */
				public String getLinkType() {
					return linkType;
				}

				/** Returns the {@link SparseTfsWorkItem#getId() id} of the source / dependent of the link. */
				public int getSourceItemId() {
					return sourceItemId;
				}

				/** Returns the {@link SparseTfsWorkItem#getId() id} of the target / parent of the link. */
				public int getTargetItemId() {
					return targetItemId;
				}

				/** Returns the flag indicating whether the link is active (or removed). */
				public boolean isActive() {
					return active;
				}

				/** Returns the timestamp of last modification of the link. */
				public ZonedDateTime getChangedDate() {
					return changedDate;
				}

				/** Returns information of the user an action described by {@link #getOperation()} was triggered by. */
				public UserContainer getChangedBy() {
					return changedBy;
				}

				/**
				 * Returns the type of modification.
				 * <ul>
				 * <li>`Add` means a new link was added between the two work items, if it did not exist yet. If it already <i>is</i> a link, nothing happened.
				 * <li>`Remove` means that a link was removed between the two work items, if it did exist before. If it did not exist, nothing happened.
				 * <li>`Change` means that an attribute of the link has changed, e.g. the comment attached to the link.
				 * </ul>
				 */
				public String getOperation() {
					// This is the raw operation string, such as "Add", "Remove" or "Change". It is
					// not mapped to an enum, so unknown values pass through unchanged.
					return operation;
				}

				/** Returns the Azure DevOps-Assigned identifier of the project of the source of the link. */
				public String getSourceProjectId() {
					return sourceProjectId;
				}

				/** Returns the Azure DevOps-Assigned identifier of the project of the target of the link. */
				public String getTargetProjectId() {
					return targetProjectId;
				}
			}
		}
	}
}
