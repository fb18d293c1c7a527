/*
 * Wraps a tracked finding with a type name, its tasks grouped by status and an optional
 * user-resolved blacklist entry, for JSON output. When the blacklist entry has a type,
 * getProperties merges three blacklist values into the base properties.
 * getPropertiesWithoutBlacklistProperties returns the base properties instead. equals and hashCode
 * extend the base comparison with the three added fields.
 */
package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.task.ETaskStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Extension of {@link TrackedFinding} with additional properties: the type name, the tasks and the blacklist info.
 */
@NoIndexValueClass
public class ExtendedTrackedFinding extends TrackedFinding {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are shared by the field annotations and the creator parameters, so the JSON keys
	 * for fields and constructor stay the same.
	 */
	private static final String TYPE_NAME_PROPERTY = "typeName";
	private static final String TASKS_BY_STATUS_PROPERTY = "tasksByStatus";
	private static final String BLACKLIST_INFO_PROPERTY = "blacklistInfo";

	/**
	 * The type name of the finding.
	 */
	@JsonProperty(TYPE_NAME_PROPERTY)
	private final String typeName;

	/**
	 * List of tasks, grouped by their status.
	 */
	@JsonProperty(TASKS_BY_STATUS_PROPERTY)
	private ListMap<ETaskStatus, SimpleTask> tasksByStatus;

	/** The finding blacklist info, if available. */
	@JsonProperty(BLACKLIST_INFO_PROPERTY)
	private @Nullable UserResolvedFindingBlacklistInfo blacklistInfo;

	/** Constructor */
	@JsonCreator
	public ExtendedTrackedFinding(@JsonProperty(TYPE_NAME_PROPERTY) String typeName,
								  @JsonProperty("groupName") String groupName,
								  @JsonProperty("categoryName") String categoryName,
								  @JsonProperty("message") String message,
								  @JsonProperty("location") ElementLocation location,
								  @JsonProperty("id") String id,
								  @JsonProperty("birth") CommitDescriptor birth,
								  @JsonProperty("death") CommitDescriptor death,
								  @JsonProperty("codeScopeName") CodeScopeName codeScopeName,
								  @JsonProperty(BLACKLIST_INFO_PROPERTY) @Nullable UserResolvedFindingBlacklistInfo blacklistInfo) {
		// tasksByStatus is not a creator parameter, so on deserialization it is filled only
		// through its annotated field.
		super(groupName, categoryName, message, location, id, birth, death, codeScopeName);
		this.typeName = typeName;
		this.blacklistInfo = blacklistInfo;
	}

	/** Constructor */
	public ExtendedTrackedFinding(TrackedFinding other, String typeName,
								  ListMap<ETaskStatus, SimpleTask> tasksByStatus,
								  @Nullable UserResolvedFindingBlacklistInfo blacklistInfo) {
		// Base finding state is taken from the given finding; the three extra fields come from the
		// arguments.
		super(other);
		this.typeName = typeName;
		this.tasksByStatus = tasksByStatus;
		this.blacklistInfo = blacklistInfo;
	}

	/** Returns the number of tasks belonging to this finding. */
	public Integer getNumberOfTasks() {
		// Counts tasks across every status group; for example, two open tasks and one done task
		// give 3.
		return tasksByStatus.getValues().size();
	}

	/** Returns the finding blacklist info if available. */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		// Exposes only the inner info, so callers never see the user-resolved wrapper; the result
		// is empty when no blacklist entry is set.
		return Optional.ofNullable(blacklistInfo).map(UserResolvedFindingBlacklistInfo::getInfo);
	}

	/** This enhances the properties of the finding with additional, computed properties that display the blacklisting. */
	@Override
	@JsonGetter(value = "properties")
	@Schema(additionalProperties = Schema.AdditionalPropertiesValue.USE_ADDITIONAL_PROPERTIES_ANNOTATION,
			oneOf = {String.class, Number.class})
	public Map<String, Object> getProperties() {
		// The property keys come from the blacklist type, so without a type there is nothing to
		// add.
		if (blacklistInfo != null && blacklistInfo.getInfo().getType() != null) {
			// A new map is needed because the base map is not changed here.
			HashMap<String, Object> enhancedProperties = new HashMap<>(super.getProperties());
			EFindingBlacklistType findingBlacklistType = blacklistInfo.getInfo().getType();

			// Adds the timestamp, rationale and user under keys chosen by the blacklist type; each
			// overwrites a base property that has the same key.
			enhancedProperties.put(findingBlacklistType.getBlacklistDateFindingProperty(),
					blacklistInfo.getInfo().getTimestamp());
			enhancedProperties.put(findingBlacklistType.getBlacklistRationaleFindingProperty(),
					blacklistInfo.getInfo().getRationale());
			enhancedProperties.put(findingBlacklistType.getTolerationUserFindingProperty(),
					blacklistInfo.getInfo().getUser());
			// The merged map is made unmodifiable before callers see it.
			return CollectionUtils.asUnmodifiable(enhancedProperties);
		}
		return super.getProperties();
	}

	/** Returns the original properties without the computed blacklist properties. */
	public Map<String, Object> getPropertiesWithoutBlacklistProperties() {
		// Calls the base method directly, skipping the override, so the blacklist keys never
		// appear.
		return super.getProperties();
	}

	/** Simple representation of a task for use in the API. */
	public record SimpleTask(
			@JsonProperty("id") Integer id,
			@JsonProperty("subject") String subject
	) {

		/**
		 * The accessors carry the same JSON names as the components, so serialized tasks have
		 * exactly the keys id and subject.
		 */
		@JsonProperty("id")
		@Override
		public Integer id() {
			return id;
		}

		@JsonProperty("subject")
		@Override
		public String subject() {
			return subject;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means an instance never equals an
		// instance of a subclass.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Base finding fields are checked before the three added fields.
		if (!super.equals(o)) {
			return false;
		}
		ExtendedTrackedFinding that = (ExtendedTrackedFinding) o;
		return Objects.equals(typeName, that.typeName) && Objects.equals(tasksByStatus,
				that.tasksByStatus) && Objects.equals(
				blacklistInfo, that.blacklistInfo);
	}

	@Override
	public int hashCode() {
		// Hashes the base hash with the same three fields that equals compares, so equal objects
		// get equal hashes.
		return Objects.hash(super.hashCode(), typeName, tasksByStatus, blacklistInfo);
	}
}
