package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Describes a Gerrit change.
 */
public class ChangeInfo {
    private static final String ID_PROPERTY = "id";
    private static final String PROJECT_PROPERTY = "project";
    private static final String BRANCH_PROPERTY = "branch";
    private static final String CHANGE_ID_PROPERTY = "change_id";
    private static final String REVISIONS_PROPERTY = "revisions";
    private static final String LABELS_PROPERTY = "labels";
    private static final String STATUS_PROPERTY = "status";
    private static final String NUMBER_PROPERTY = "_number";
    private static final String MESSAGES_PROPERTY = "messages";
    private static final String CREATED_PROPERTY = "created";
    private static final String UPDATED_PROPERTY = "updated";
    private static final String MORE_CHANGES_PROPERTY = "_more_changes";

    /**
     * Custom format for deserialization of Change timestamps ('created' and
     * 'updated' fields).
     */
    static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";

    /**
     * Gerrit timestamps have nine fractional digits and no zone; callers interpret the parsed
     * value as UTC.
     */
    static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern(GERRIT_TIMESTAMP_FORMAT);

    /** The value of the id property is of the form <project>~<change_number> */
    @JsonProperty(ID_PROPERTY)
    private final String id;

    @JsonProperty(PROJECT_PROPERTY)
    private final String project;

    @JsonProperty(BRANCH_PROPERTY)
    private final String branch;

    /** Contains the value of the Change-Id commit message line. */
    @JsonProperty(CHANGE_ID_PROPERTY)
    private final String changeId;

    @JsonProperty(REVISIONS_PROPERTY)
    private final Map<String, RevisionInfo> revisions;

    @JsonProperty(LABELS_PROPERTY)
    private final Map<String, LabelInfo> labels;

    @JsonProperty(STATUS_PROPERTY)
    private final String status;

    /**
     * Boxed so that a response without a number deserializes to null instead of failing.
     */
    @JsonProperty(NUMBER_PROPERTY)
    private final Long number;

    /** Messages are usually review messages. */
    @JsonProperty(MESSAGES_PROPERTY)
    private final List<CommentInfo> messages;

    /** Status property value for a completely merged change */
    public static final String STATUS_MERGED = "MERGED";
    /** Status property value for a completely abandoned (not merged) change */
    public static final String STATUS_ABANDONED = "ABANDONED";

    /** The timestamp of when the change was created. */
    @JsonProperty(CREATED_PROPERTY)
    private final String created;

    /** The timestamp of when the change was last updated. */
    @JsonProperty(UPDATED_PROPERTY)
    private final String updated;

    /** Flag for whether there are more Changes to retrieve in a query. */
    @JsonProperty(MORE_CHANGES_PROPERTY)
    private final boolean moreChanges;

    @JsonCreator
    public ChangeInfo(@JsonProperty(ID_PROPERTY) String id,
                      @JsonProperty(PROJECT_PROPERTY) String project,
                      @JsonProperty(BRANCH_PROPERTY) String branch,
                      @JsonProperty(CHANGE_ID_PROPERTY) String changeId,
                      @JsonProperty(REVISIONS_PROPERTY) Map<String, RevisionInfo> revisions,
                      @JsonProperty(LABELS_PROPERTY) Map<String, LabelInfo> labels,
                      @JsonProperty(STATUS_PROPERTY) String status,
                      @JsonProperty(NUMBER_PROPERTY) Long number,
                      @JsonProperty(MESSAGES_PROPERTY) List<CommentInfo> messages,
                      @JsonProperty(CREATED_PROPERTY) String created,
                      @JsonProperty(UPDATED_PROPERTY) String updated,
                      @JsonProperty(MORE_CHANGES_PROPERTY) boolean moreChanges) {

        this.id = id;
        this.project = project;
        this.branch = branch;
        this.changeId = changeId;
        this.revisions = revisions;
        this.labels = labels;
        this.status = status;
        this.number = number;
        this.messages = messages;
        this.created = created;
        this.updated = updated;
        this.moreChanges = moreChanges;
    }

    /** Returns the instant that this change was created on. */
    public Instant getCreationInstant() {
        // Throws DateTimeParseException if the string deviates from the nine-digit fractional
        // format, and fails on a null timestamp.
        return LocalDateTime.parse(created, GERRIT_TIMESTAMP_FORMATTER)
							.toInstant(ZoneOffset.UTC);
    }

    /** Returns the instant that this change was updated on. */
    public Instant getUpdatedInstant() {
        return LocalDateTime.parse(updated, GERRIT_TIMESTAMP_FORMATTER)
                .toInstant(ZoneOffset.UTC);
    }

    /** Tries to get the "current" (most recent) revision. */
    public Optional<RevisionInfo> getCurrentRevisionInfo(){
        // Picks the newest revision by creation time rather than by patch set number; empty
        // revisions give an empty Optional, null revisions throw.
        return revisions
				.values()
				.stream()
				.max(Comparator.comparing(RevisionInfo::getCreationInstant));
    }

    /** Returns The value of the Change-Id commit message line. */
    public String getChangeId() {
        return changeId;
    }

    /**
     * True if more changes are available to read from the query endpoint.
     * Otherwise, false
     */
    public boolean isMoreChanges() {
        return moreChanges;
    }

    /**  the id of this change in the format 'project~change number'. */
    public String getId() {
        return id;
    }

    /** the project of this change. */
    public String getProject() {
        return project;
    }

    /** the branch that this change will merge into. */
    public String getBranch() {
        return branch;
    }

    /** A map of revisions keyed by the name of the revision */
    public Map<String, RevisionInfo> getRevisions() {
        return revisions;
    }

    /** A map of labels for the change keyed by the name of the label */
    public Map<String, LabelInfo> getLabels() {
        return labels;
    }

    /** The status of the change, e.g. {@link #STATUS_MERGED} or {@link #STATUS_ABANDONED}. */
    public String getStatus() {
        return status;
    }

    /** The change number of this change */
    public Long getNumber() {
        return number;
    }

    /** the messages attached to the change */
    public List<CommentInfo> getMessages() {
        return messages;
    }

    /** The timestamp of when the change was created. */
    public String getCreated() {
        return created;
    }

    /** The timestamp of when the change was last updated. */
    public String getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        // Messages are left out of the output, which can be long.
        return "ChangeInfo{" +
                "id='" + id + '\'' +
                ", project='" + project + '\'' +
                ", branch='" + branch + '\'' +
                ", changeId='" + changeId + '\'' +
                ", revisions=" + revisions +
                ", labels=" + labels +
                ", status='" + status + '\'' +
                ", number=" + number +
                ", created='" + created + '\'' +
                ", updated='" + updated + '\'' +
                ", moreChanges=" + moreChanges +
                '}';
    }
}
