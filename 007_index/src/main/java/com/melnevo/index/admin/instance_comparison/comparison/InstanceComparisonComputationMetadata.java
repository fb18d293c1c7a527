package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.version.Version;

/**
 * Metadata describing the state of a comparison, combining the summary
 * contributed by every comparison result.
 */
@IndexValueClass
public class InstanceComparisonComputationMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";

	private static final String OPTIONS_PROPERTY = "options";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	@JsonProperty("status")
	private EInstanceComparisonStatus status;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName;

	/** Projects whose comparison is either already finished or currently running. */
	@JsonProperty("processedProjects")
	private final Set<String> processedProjects = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	@JsonProperty("contributorsByProject")
	private final ConcurrentMap<String, Set<String>> contributorsByProject = new ConcurrentHashMap<>();

	@JsonProperty("createdOn")
	private final long createdOn = System.currentTimeMillis();

	@JsonProperty("error")
	private @Nullable String error = null;

	@JsonProperty("remoteInstanceMelnevoVersion")
	private @Nullable Version remoteInstanceMelnevoVersion;

	/**
	 * The overall summary of this comparison. Corresponds to the worst result from
	 * all individual contributor results belonging to this comparison.
	 */
	@JsonProperty("summary")
	private AtomicReference<EInstanceComparisonSummary> summary = new AtomicReference<>(EInstanceComparisonSummary.NO_DIFFERENCES);

	@JsonCreator
	public InstanceComparisonComputationMetadata(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options) {
		// New comparisons always start in progress with an empty remote name until set.
		this.status = EInstanceComparisonStatus.IN_PROGRESS;
		this.remoteInstanceName = "";
		this.id = id;
		this.options = options;
	}

	/** @see InstanceComparisonComputationOptions */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/** @see #status */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** @see #createdOn */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Initially {@code null}. Set by {@link #setFailed}. */
	public @Nullable String getError() {
		return error;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** Get the name of the remote instance. */
	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	/** Get the version of the remote Melnevo instance. */
	public @Nullable Version getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	/** Set the name of the remote instance. */
	/* package */ void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	/** Set the version of the remote Melnevo instance. */
	/* package */ void setRemoteInstanceMelnevoVersion(@Nullable Version remoteInstanceMelnevoVersion) {
		this.remoteInstanceMelnevoVersion = remoteInstanceMelnevoVersion;
	}

	/** Projects whose comparison is either already finished or currently running. */
	public UnmodifiableSet<String> getProcessedProjects() {
		return CollectionUtils.asUnmodifiable(processedProjects);
	}

	/**
	 * @see EInstanceComparisonSummary
	 */
	public EInstanceComparisonSummary getSummary() {
		return summary.get();
	}

	/* package */ void addProcessedProjects(Set<String> processedProjects) {
		this.processedProjects.addAll(processedProjects);
	}

	public UnmodifiableMap<String, UnmodifiableSet<String>> getContributorsByProject() {
		// Returns a snapshot copy; later registrations do not show up in it.
		return CollectionUtils.asUnmodifiable(contributorsByProject.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, e -> CollectionUtils.asUnmodifiable(e.getValue()))));
	}

	/** Records the contributor of the result and merges its summary into the overall summary. */
	/* package */ void registerResult(InstanceComparisonResultBase result) {
		// The contributor set is concurrent as well, since several results of the same project may
		// register at once.
		contributorsByProject.computeIfAbsent(result.getProject(),
				ignored -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
				.add(result.getContributor());
		// Atomic update so that concurrent results cannot lose a more severe summary.
		summary.getAndUpdate(s -> EInstanceComparisonSummary.max(s, result.getSummary()));
	}

	/* package */ void setFailed(Throwable error) {
		LOGGER.error("Failure during comparison computation", error);
		// Only the message is kept for serialization; it may be null when the exception has none.
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	/**
	 * Call, once all projects are processed, to mark the computation as
	 * successfully completed.
	 */
	/* package */ void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}
}
