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

import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Service interface for TFS REST API calls.
 */
public interface IWorkItemRestClient extends IRetrofitApi {

	/** Maximum number of IDs per query of the work item tracking API. */
	int MAX_IDS_PER_QUERY_RESULT = 19999;

	/** Maximum number of IDs that may be passed to the work items API at once. */
	int WORK_ITEMS_PER_CALL = 150;

	/**
	 * Expand option for work item relations that may be passed to the getWorkItems API
	 */
	String EXPAND_RELATIONS = "relations";

	/** Object returned when querying for work item IDs. */
	class WorkItemIds {

		/** The sparse work items carrying the work item ids. */
		@JsonProperty
		private List<SparseTfsWorkItem> workItems;

		/** Returns the IDs of the work items. */
		public List<String> getWorkItemIds() {
			// Throws if the response had no workItems property, because the list is then null.
			return CollectionUtils.map(workItems, SparseTfsWorkItem::getId);
		}

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public WorkItemIds(@JsonProperty List<SparseTfsWorkItem> workItems) {
			this.workItems = workItems;
		}
	}

	/** A sparse record of a TFS work item. It does not contain any fields. */
	class SparseTfsWorkItem {

		/** The id of the work item. */
		@JsonProperty
		private String id;

		/**
		 * Returns the id of the work item.
		 */
		public String getId() {
			return id;
		}

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public SparseTfsWorkItem(@JsonProperty String id) {
			this.id = id;
		}
	}

	/** Wrapper for the response of work item queries. */
	class WorkItems {
		/**
		 * Shared by the field and the creator parameter so both bind the same JSON key.
		 */
		private static final String VALUE_PROPERTY = "value";

		/** The work items. */
		@JsonProperty(VALUE_PROPERTY)
		private final List<TfsWorkItem> workItems;

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public WorkItems(@JsonProperty(VALUE_PROPERTY) List<TfsWorkItem> workItems) {
			this.workItems = workItems;
		}

		/**
		 * Returns the work items.
		 */
		public List<TfsWorkItem> getWorkItems() {
			return workItems;
		}
	}

	/** Holds information of a TFS user. For example the person who modified a work item. */
	record UserContainer(@JsonProperty String displayName, @JsonProperty String uniqueName) {

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public UserContainer {
		}

		@Override
		public String toString() {
			// With null parts this prints "null <null>", since string concatenation renders null
			// as text.
			return displayName + " <" + uniqueName + ">";
		}

		@Override
		@JsonProperty
		public String displayName() {
			return displayName;
		}

		@Override
		@JsonProperty
		public String uniqueName() {
			return uniqueName;
		}
	}

	/**
	 * The object returned by TFS when querying fields in order to get the `referenceName` for a field name. The
	 * reference name is used in TFS wiql queries.
	 */
	class FieldTypes {

		/** List of {@link Type}s. */
		@JsonProperty("value")
		private List<Type> types;

		/** Returns a bi-map mapping field names to their reference names and vice versa. */
		public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
			// Field names and reference names go in as a bidirectional pair, so duplicates on
			// either side can overwrite earlier entries; a null types list throws here.
			BidirectionalMap<String, String> bimap = new BidirectionalMap<>();
			for (Type type : types) {
				bimap.put(type.getName(), type.getReferenceName());
			}
			return bimap;
		}

		/** All field types. */
		public List<Type> getTypes() {
			return types;
		}

		/** Holds information of a TFS field including the `referenceName`. */
		public static class Type {

			/** The reference name. */
			@JsonProperty
			String referenceName;

			/** The display name. */
			@JsonProperty
			String name;

			/**
			 * Indicates whether the field value is an identity or not. Identity fields are rendered with drop down
			 * containing only the users that are members of the project.
			 */
			@JsonProperty
			boolean isIdentity;

			/** The reference name of the field type. */
			public String getReferenceName() {
				return referenceName;
			}

			/** The display name of the field type. */
			public String getName() {
				return name;
			}

			/**
			 * Indicates whether the field value is an identity or not. Identity fields are rendered with drop down
			 * containing only the users that are members of the project.
			 */
			public boolean getIsIdentity() {
				return isIdentity;
			}

		}

	}

	/**
	 * Object containing any query that can be executes by the API.
	 */
	class WiqlQuery {

		/** The query. */
		@JsonProperty
		private final String query;

		/**
		 * Creates a new wiql query with the passed string.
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
			if (obj instanceof WiqlQuery other) {
				// Two queries are equal exactly when their text is equal, and two null texts also
				// count as equal.
				return Objects.equals(other.query, query);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(query);
		}
	}

	class GetWorkItemRelationTypesResponse {

		@JsonProperty("count")
		private final int count;

		@JsonProperty("value")
		private final List<WorkItemRelationType> relations;

		@JsonCreator
		public GetWorkItemRelationTypesResponse(@JsonProperty("count") int count,
				@JsonProperty("value") List<WorkItemRelationType> relations) {
			this.count = count;
			this.relations = relations;
		}

		public int getCount() {
			return count;
		}

		public List<WorkItemRelationType> getRelations() {
			return relations;
		}

		public static class WorkItemRelationType {
			@JsonProperty("attributes")
			private final AttributesBase attributes;

			@JsonProperty("name")
			private final String name;

			@JsonProperty("referenceName")
			private final String referenceName;

			@JsonProperty("url")
			private final String url;

			@JsonCreator
			public WorkItemRelationType(@JsonProperty("attributes") AttributesBase attributes,
					@JsonProperty("name") String name, @JsonProperty("referenceName") String referenceName,
					@JsonProperty("url") String url) {
				this.attributes = attributes;
				this.name = name;
				this.referenceName = referenceName;
				this.url = url;
			}

			public AttributesBase getAttributes() {
				return attributes;
			}

			public String getName() {
				return name;
			}

			public String getReferenceName() {
				return referenceName;
			}

			public String getUrl() {
				return url;
			}

			/**
			 * The "usage" property picks the subclass, and visible = true keeps it in the usage
			 * field too. An unknown or missing usage value falls back to AttributesBase instead of
			 * failing.
			 */
			@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "usage", defaultImpl = AttributesBase.class, visible = true)
			@JsonSubTypes({
					// These subtypes take their names from @JsonTypeName, so each name must match
					// a usage value the service sends.
					@JsonSubTypes.Type(value = WorkItemLinkAttributes.class),
					@JsonSubTypes.Type(value = ResourceLinkAttributes.class)
			})
			public static class AttributesBase {
				@JsonProperty("usage")
				private final String usage;

				@JsonProperty("editable")
				private final boolean editable;

				@JsonProperty("enabled")
				private final boolean enabled;

				@JsonCreator
				public AttributesBase(@JsonProperty("usage") String usage, @JsonProperty("editable") boolean editable,
						@JsonProperty("enabled") boolean enabled) {
					this.usage = usage;
					this.editable = editable;
					this.enabled = enabled;
				}

				public String getUsage() {
					return usage;
				}

				public boolean isEditable() {
					return editable;
				}

				public boolean isEnabled() {
					return enabled;
				}

				// Overridden in WorkItemLinkAttributes to return true; callers can test this
				// instead of using instanceof.
				public boolean isWorkItemLink() {
					return false;
				}
			}

			@JsonTypeName("workItemLink")
			public static class WorkItemLinkAttributes extends AttributesBase {

				@JsonProperty("acyclic")
				private final boolean acyclic;

				@JsonProperty("directional")
				private final boolean directional;

				@JsonProperty("singleTarget")
				private final boolean singleTarget;

				@JsonProperty("topology")
				private final String topology;

				/**
				 * Boxed and nullable because the service may leave isForward out; isForward() can
				 * therefore return null, and unboxing that result would throw.
				 */
				@JsonProperty("isForward")
				private final @Nullable Boolean forward;

				@JsonProperty("oppositeEndReferenceName")
				private final @Nullable String oppositeEndReferenceName;

				@JsonCreator
				public WorkItemLinkAttributes(@JsonProperty("usage") String usage,
						@JsonProperty("editable") boolean editable, @JsonProperty("enabled") boolean enabled,
						@JsonProperty("acyclic") boolean acyclic, @JsonProperty("directional") boolean directional,
						@JsonProperty("singleTarget") boolean singleTarget,
						@JsonProperty("topology") String topology,
						@JsonProperty("isForward") @Nullable Boolean forward,
						@JsonProperty("oppositeEndReferenceName") @Nullable String oppositeEndReferenceName) {
					super(usage, editable, enabled);
					this.acyclic = acyclic;
					this.directional = directional;
					this.singleTarget = singleTarget;
					this.topology = topology;
					this.forward = forward;
					this.oppositeEndReferenceName = oppositeEndReferenceName;
				}

				public boolean isAcyclic() {
					return acyclic;
				}

				public boolean isDirectional() {
					return directional;
				}

				/**
				 * Derived by negation, so a missing "directional" value, read as false, counts as
				 * bidirectional.
				 */
				public boolean isBidirectional() {
					return !isDirectional();
				}

				public boolean isSingleTarget() {
					return singleTarget;
				}

				public String getTopology() {
					return topology;
				}

				public Boolean isForward() {
					return forward;
				}

				public String getOppositeEndReferenceName() {
					return oppositeEndReferenceName;
				}

				@Override
				public boolean isWorkItemLink() {
					return true;
				}
			}

			@JsonTypeName("resourceLink")
			public static class ResourceLinkAttributes extends AttributesBase {

				@JsonCreator
				public ResourceLinkAttributes(@JsonProperty("usage") String usage,
						@JsonProperty("editable") boolean editable, @JsonProperty("enabled") boolean enabled) {
					super(usage, editable, enabled);
				}
			}

		}
	}

	/** Response of the work item link updates call. */
	class GetWorkItemLinkUpdatesResponse {

		/** The continuation token. */
		@JsonProperty
		private final String continuationToken;

		/**
		 * The explicit name is needed because the Java field is named lastBatch while the service
		 * sends isLastBatch.
		 */
		@JsonProperty(value = "isLastBatch")
		private final boolean lastBatch;

		/**
		 * The JSON key here is "values", not the "value" used by other list responses in this
		 * interface.
		 */
		@JsonProperty(value = "values")
		private final List<WorkItemLinkUpdate> linkUpdates;

		@JsonCreator
		public GetWorkItemLinkUpdatesResponse(@JsonProperty String continuationToken,
				@JsonProperty("isLastBatch") boolean lastBatch,
				@JsonProperty(value = "values") List<WorkItemLinkUpdate> linkUpdates) {
			this.continuationToken = continuationToken;
			this.lastBatch = lastBatch;
			this.linkUpdates = linkUpdates;
		}

		public String getContinuationToken() {
			return continuationToken;
		}

		public boolean isLastBatch() {
			return lastBatch;
		}

		public List<WorkItemLinkUpdate> getLinkUpdates() {
			return linkUpdates;
		}

		public static class WorkItemLinkUpdate {

			@JsonProperty("rel")
			private final String relationType;

			@JsonProperty
			private final Attributes attributes;

			@JsonCreator
			public WorkItemLinkUpdate(@JsonProperty("rel") String relationType,
					@JsonProperty Attributes attributes) {
				this.relationType = relationType;
				this.attributes = attributes;
			}

			public String getRelationType() {
				return relationType;
			}

			public Attributes getAttributes() {
				return attributes;
			}

			public static class Attributes {
				@JsonProperty
				private final String linkType;
				/**
				 * Work item IDs arrive as numbers here, while the other responses in this
				 * interface carry IDs as strings.
				 */
				@JsonProperty("sourceId")
				private final int sourceItemId;
				@JsonProperty("targetId")
				private final int targetItemId;
				@JsonProperty("isActive")
				private final boolean active;
				/**
				 * Parsing ZonedDateTime needs a Jackson java.time module registered on the mapper.
				 */
				@JsonProperty
				private final ZonedDateTime changedDate;
				@JsonProperty
				private final UserContainer changedBy;
				@JsonProperty(value = "changedOperation")
				private final String operation;
				@JsonProperty
				private final String sourceProjectId;
				@JsonProperty
				private final String targetProjectId;

				@JsonCreator
				public Attributes(@JsonProperty String linkType, @JsonProperty("sourceId") int sourceItemId,
						@JsonProperty("targetId") int targetItemId, @JsonProperty("isActive") boolean active,
						@JsonProperty ZonedDateTime changedDate, @JsonProperty UserContainer changedBy,
						@JsonProperty(value = "changedOperation") String operation,
						@JsonProperty String sourceProjectId, @JsonProperty String targetProjectId) {
					this.linkType = linkType;
					this.sourceItemId = sourceItemId;
					this.targetItemId = targetItemId;
					this.active = active;
					this.changedDate = changedDate;
					this.changedBy = changedBy;
					this.operation = operation;
					this.sourceProjectId = sourceProjectId;
					this.targetProjectId = targetProjectId;
				}

				public String getLinkType() {
					return linkType;
				}

				public int getSourceItemId() {
					return sourceItemId;
				}

				public int getTargetItemId() {
					return targetItemId;
				}

				public boolean isActive() {
					return active;
				}

				public ZonedDateTime getChangedDate() {
					return changedDate;
				}

				public UserContainer getChangedBy() {
					return changedBy;
				}

				public String getOperation() {
					return operation;
				}

				public String getSourceProjectId() {
					return sourceProjectId;
				}

				public String getTargetProjectId() {
					return targetProjectId;
				}
			}
		}

	}

	/**
	 * Triggers a GET request to `_apis/wit/workitemrelationtypes` to fetch the available relation types.
	 *
	 * @return List of relation type.
	 * @throws ServiceCallException If the call fails.
	 */
	@GET("_apis/wit/workitemrelationtypes?api-version=6.0")
	GetWorkItemRelationTypesResponse getWorkItemRelationTypes() throws ServiceCallException;

	/**
	 * Triggers a GET request to `_apis/wit/reporting/workitemlinks` to fetch an overview of the work item link
	 * updates.
	 *
	 * @param linkTypes         A comma-separated list of specific work item link types to be included.
	 * @param types             A comma-separated list of (referenceName) work item types.
	 * @param startDateTime     The start date time for inspecting linked work item updates.
	 * @param continuationToken A skip token for paging.
	 * @return An overview of work item link updates.
	 * @throws ServiceCallException If the call fails.
	 */
	@GET("_apis/wit/reporting/workitemlinks?api-version=6.0")
	GetWorkItemLinkUpdatesResponse getWorkItemLinkUpdates(
			@Query("linkTypes") @Nullable String linkTypes,
			@Query("types") @Nullable String types,
			@Query("startDateTime") @Nullable Instant startDateTime,
			@Query("continuationToken") @Nullable String continuationToken) throws ServiceCallException;

	/**
	 * See {@link #getWorkItemLinkUpdates(String, String, Instant, String)}. Also available for a certain project only.
	 */
	@GET("{project}/_apis/wit/reporting/workitemlinks?api-version=6.0")
	GetWorkItemLinkUpdatesResponse getWorkItemLinkUpdatesForProject(
			@Path("project") String project,
			@Query("linkTypes") @Nullable String linkTypes,
			@Query("types") @Nullable String types,
			@Query("startDateTime") @Nullable Instant startDateTime,
			@Query("continuationToken") @Nullable String continuationToken) throws ServiceCallException;

	/**
	 * Executes the given query. Note that the query must only request the `ID` column.
	 *
	 * @param query The WIQL query that returns work item IDs of all work items that need to be analyzed.
	 * @return An object containing the matched work item IDs.
	 * @throws ServiceCallException If the query fails.
	 */
	@POST("_apis/wit/wiql?api-version=5.0&$top=" + MAX_IDS_PER_QUERY_RESULT)
	@Headers("Content-Type: application/json")
	WorkItemIds getWorkItemIds(@Body WiqlQuery query) throws ServiceCallException;

	/**
	 * Gets the work items with relations for the given IDs.
	 *
	 * @param ids The work item IDs.
	 */
	@GET("_apis/wit/workitems?api-version=1.0&$expand=relations")
	WorkItems getWorkItemsWithRelations(
			@Query("ids") String ids) throws ServiceCallException;

	/**
	 * Gets the work items the given IDs.
	 *
	 * @param ids    The work item IDs.
	 * @param fields The requested fields.
	 */
	@GET("_apis/wit/workitems?api-version=1.0")
	WorkItems getWorkItems(@Query("ids") String ids, @Query("fields") String fields) throws ServiceCallException;

	/**
	 * Triggers a GET request to {@code _apis/wit/workitems/{id}/revisions} to fetch the revisions of a work item,
	 * skipping the given number of revisions.
	 *
	 * @param id     Work item ID.
	 * @param skip   The number of revisions to ignore.
	 * @param expand The $expand parameter to use.
	 */
	@GET("_apis/wit/workitems/{id}/revisions?api-version=1.0")
	WorkItems getWorkItemRevision(@Path("id") String id, @Query("$skip") int skip, @Query("$expand") String expand)
			throws ServiceCallException;

	/** Queries for all field definitions. */
	@GET("_apis/wit/fields?api-version=1.0")
	FieldTypes getFieldDefinitions() throws ServiceCallException;

}
