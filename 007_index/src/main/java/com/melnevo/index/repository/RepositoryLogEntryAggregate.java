package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains "aggregated" log entries, i.e. multiple entries that belong to the
 * same commit ({@link #getCommit()}).
 * <p>
 * To get the unified data, use the "aggregate" getters that may calculate some
 * aggregated common values over all entries, such as number of files added.
 * <p>
 * The primary entry is set via {@link #setPrimaryLogEntry}. If a different primary
 * entry already exists, the existing primary entry is demoted to a secondary entry.
 * <p>
 * Use {@link #getPrimaryEntry()} to provide commit data that pertains to every
 * secondary commit as well. For information that potentially varies from entry
 * to entry, we provide an aggregated version over all entries. For messages, the
 * primary entry commit message is used.
 * For detail-oriented purposes, access the individual entries of the aggregate
 * via {@link #getAllEntries()}.
 */
@IndexValueClass
public class RepositoryLogEntryAggregate extends CommitAssociatedObjectBase implements IRepositoryLogEntry {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String PRIMARY_LOG_ENTRY = "primaryLogEntry";
    private static final String SECONDARY_LOG_ENTRIES = "secondaryLogEntries";
    @JsonProperty(PRIMARY_LOG_ENTRY)
    private RepositoryLogEntry primaryLogEntry;
    @JsonProperty(SECONDARY_LOG_ENTRIES)
    private final Set<RepositoryLogEntry> secondaryLogEntries = new HashSet<>();

    /**
     * The commit starts as the placeholder 0 and is replaced once a primary entry is set.
     */
    public RepositoryLogEntryAggregate() {
        super(0L);
    }

    /**
     * Constructor for tests. This is equivalent to constructing a {@link RepositoryLogEntry} instance with the given fields
     * and inserting it through {@link #RepositoryLogEntryAggregate(RepositoryLogEntry)}.
     */
    @VisibleForTesting
    public RepositoryLogEntryAggregate(String revision, CommitDescriptor commit, String message, String author,
                                       String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                                       String repositoryIdentifier, ECommitType commitType) {
        this(new RepositoryLogEntry(revision, commit, message, author, mail, numAddedFiles, numChangedFiles,
                numDeletedFiles, repositoryIdentifier, commitType));
    }

    /**
     * Constructor for tests. This is equivalent to constructing a {@link RepositoryLogEntry} instance with the given fields
     * and inserting it through {@link #RepositoryLogEntryAggregate(RepositoryLogEntry)}.
     */
    @VisibleForTesting
    public RepositoryLogEntryAggregate(String revision, CommitDescriptor commit, String message, String author,
                                       int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                                       String repositoryIdentifier, ECommitType commitType) {
        this(new RepositoryLogEntry(revision, commit, message, author, null, numAddedFiles, numChangedFiles,
                numDeletedFiles, repositoryIdentifier, commitType));
    }

    /** Constructor with primary entry. */
    public RepositoryLogEntryAggregate(RepositoryLogEntry logEntry) {
        this();
        setPrimaryLogEntry(logEntry);
    }

    /**
     * Returns the primary entry, which holds the data that pertains to the whole commit.
     * For information that may be specific to a single entry, use the secondary entries.
     */
    public RepositoryLogEntry getPrimaryEntry() {
        // Unlike the other getters, this fails fast with a NullPointerException when no primary
        // entry has been set yet.
        return Objects.requireNonNull(primaryLogEntry);
    }

    @Override
    public String getRevision() {
        // The whole-commit getters delegate to the primary entry and throw if none is set.
        return primaryLogEntry.getRevision();
    }

    @Override
    public @Nullable String getMessage() {
        return primaryLogEntry.getMessage();
    }

    @Override
    public String getAuthor() {
        return primaryLogEntry.getAuthor();
    }

    @Override
    public String getEmail() {
        return primaryLogEntry.getEmail();
    }

    @Override
    public int getNumAddedFiles() {
        // The counts add up over the primary and all secondary entries. For example, a primary
        // with 2 added files and one secondary with 3 give 5.
        return sumOverAllCommits(RepositoryLogEntry::getNumAddedFiles);
    }

    @Override
    public int getNumChangedFiles() {
        return sumOverAllCommits(RepositoryLogEntry::getNumChangedFiles);
    }

    @Override
    public int getNumDeletedFiles() {
        return sumOverAllCommits(RepositoryLogEntry::getNumDeletedFiles);
    }

    /**
     * Returns the union of the commit types of all entries.
     */
    @Override
    public Set<ECommitType> getCommitTypes() {
        // The result is the union, so a commit type shared by several entries appears once.
        return getLogEntryStream()
                .map(RepositoryLogEntry::getCommitTypes)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    public @Nullable Long getUploadTimestamp() {
        return primaryLogEntry.getUploadTimestamp();
    }

    @Override
    public String toString() {
        if (secondaryLogEntries.isEmpty()) {
            return primaryLogEntry.toString();
        }

        return "Log entry aggregate: " + primaryLogEntry + "\n"
                + StringUtils.concat(secondaryLogEntries, "\n");
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryLogEntry, secondaryLogEntries);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base class comparison runs first, so aggregates whose commits differ are never equal
        // even when their entries match.
        if (!super.equals(o)) {
            return false;
        }
        RepositoryLogEntryAggregate that = (RepositoryLogEntryAggregate) o;
        return com.google.common.base.Objects.equal(primaryLogEntry, that.primaryLogEntry) &&
                com.google.common.base.Objects.equal(secondaryLogEntries, that.secondaryLogEntries);
    }

    /**
     * Set the primary log entry. If a different one already exists, it gets added to the existing secondary log
     * entries.
     */
    public void setPrimaryLogEntry(RepositoryLogEntry repositoryLogEntry) {
        // When an identical entry replaces the primary, it is not demoted, so the same entry is
        // never stored as both primary and secondary.
        if (primaryLogEntry != null) {
            if (primaryLogEntry.equals(repositoryLogEntry)) {
                LOGGER.warn("Overwriting existing primary log entry with identical entry: {}", repositoryLogEntry);
            } else {
                LOGGER.warn(
                        "Overwriting primary log entry (existing entry will be demoted to secondary entry).\nOld: {}\nNew: {}",
                        primaryLogEntry, repositoryLogEntry);
                // The old primary is demoted before it is overwritten; reordering these steps
                // would lose it. Because the primary is set, this call adds to the set instead of
                // recursing.
                addSecondaryLogEntry(primaryLogEntry);
            }
        }
        this.primaryLogEntry = repositoryLogEntry;
        // The aggregate's commit always follows the current primary entry.
        setCommit(repositoryLogEntry.getCommit());
    }

    /**
     * Add a secondary entry next to the already existing primary entry.
     *
     * <p>If the primary entry is <code>null</code>, we set the given entry as primary.</p>
     */
    public void addSecondaryLogEntry(RepositoryLogEntry repositoryLogEntry) {
        // The first entry added always becomes the primary, so an aggregate built only through
        // this method never has a null primary.
        if (primaryLogEntry == null) {
            setPrimaryLogEntry(repositoryLogEntry);
        } else {
            // Secondary entries are de-duplicated by RepositoryLogEntry.equals, so entries
            // differing only in commit types or upload timestamp are merged. An entry equal to the
            // primary is still added.
            secondaryLogEntries.add(repositoryLogEntry);
        }
    }

    /**
     * Determines whether the given repository identifier is contained by any of the log entries within this instance.
     */
    public boolean containsRepositoryIdentifier(String repositoryIdentifier) {
        return containsRepositoryIdentifier(identifier -> identifier.equals(repositoryIdentifier));
    }

    /**
     * Determines whether the given repository identifier predicate is true for any of the log entries contained
     * within this instance.
     */
    public boolean containsRepositoryIdentifier(Predicate<String> repositoryIdentifierPredicate) {
        return getLogEntryStream()
                .map(RepositoryLogEntry::getRepositoryIdentifier)
                .anyMatch(repositoryIdentifierPredicate);
    }

    /**
     * Sum values over all secondary entries in addition to the primary.
     */
    private int sumOverAllCommits(ToIntFunction<RepositoryLogEntry> countExtractor) {
        return getLogEntryStream().mapToInt(countExtractor).sum();
    }

    private @NonNull Stream<RepositoryLogEntry> getLogEntryStream() {
        // Stream.of with a null primary yields a stream holding null, so callers fail with a
        // NullPointerException when no primary is set.
        return Stream.concat(Stream.of(primaryLogEntry), this.secondaryLogEntries.stream());
    }

    /**
     * Returns the full list of entries including the primary entry.
     * The secondary entries are sorted per author, then by the remaining properties
     */
    public List<RepositoryLogEntry> getAllEntries() {
        ArrayList<RepositoryLogEntry> repositoryLogEntries = new ArrayList<>();
        // the primary entry is always first
        repositoryLogEntries.add(primaryLogEntry);
        // then put remaining entries in a stable order
        repositoryLogEntries.addAll(CollectionUtils.sort(secondaryLogEntries,
                Comparator.comparing(RepositoryLogEntry::getAuthor)
                        .thenComparing(RepositoryLogEntry::getRepositoryIdentifier)
                        .thenComparing(RepositoryLogEntry::getMessage)
                        .thenComparingInt(RepositoryLogEntry::getNumAddedFiles)
                        .thenComparingInt(RepositoryLogEntry::getNumChangedFiles)
                        .thenComparingInt(RepositoryLogEntry::getNumDeletedFiles)
                        .thenComparingInt(commitEntry -> commitEntry.getCommitTypes().size())
        ));
        return repositoryLogEntries;
    }

    /**
     * Calculates an aggregated {@link RepositoryLogEntry} from this {@link RepositoryLogEntryAggregate} instance.
     * The result contains the repository identifier of the primary log entry instead of any of the secondary entries.
     * The returned entry represents this aggregate instance in all other attributes as well.
     */
    public RepositoryLogEntry toAggregateLogEntryWithPrimaryRepository() {
        // Counts and commit types are aggregated, while only the repository identifier is taken
        // from the primary.
        return new RepositoryLogEntry(getRevision(), getCommit(), getMessage(), getAuthor(), getEmail(),
                getNumAddedFiles(), getNumChangedFiles(), getNumDeletedFiles(),
                primaryLogEntry.getRepositoryIdentifier(), getCommitTypes(), getUploadTimestamp());
    }

    /**
     * Calculates an aggregated {@link RepositoryLogEntry} from this {@link RepositoryLogEntryAggregate} instance.
     * The repository identifiers of all contained entries are used in order to indicate that this commit contains
     * contributions to several repositories.
     * If the message denotes a Melnevo import, the repository identifiers are appended to it.
     * The returned entry represents this aggregate instance in all other attributes as well.
     */
    public RepositoryLogEntry toAggregateLogEntryWithMultipleRepositories() {
        return new RepositoryLogEntry(getRevision(), getCommit(), convertInitialImportMessage(), getAuthor(), getEmail(),
                getNumAddedFiles(), getNumChangedFiles(), getNumDeletedFiles(),
                getAggregatedRepositoryIdentifier(), getCommitTypes(), getUploadTimestamp());
    }

    private @NonNull String getAggregatedRepositoryIdentifier() {
        // The primary's identifier comes first, followed by the distinct identifiers of the sorted
        // secondaries, giving for example "a, b" for entries from a, b and a again.
        return getAllEntries().stream()
                .map(RepositoryLogEntry::getRepositoryIdentifier)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    private String convertInitialImportMessage() {
        String message = StringUtils.emptyIfNull(getMessage());
        // Only messages starting with "Melnevo import" are rewritten; all others, including an
        // empty or null message, are returned as they are, null becoming empty.
        if (!message.startsWith("Melnevo import")) {
            return message;
        }

        String aggregatedRepositoryIdentifier = getAggregatedRepositoryIdentifier();
        if (StringUtils.isEmpty(aggregatedRepositoryIdentifier)) {
            // When every identifier is empty, the result is the plain prefix with no empty
            // parentheses.
            return "Melnevo import";
        }
        return "Melnevo import (" + aggregatedRepositoryIdentifier + ")";
    }

    /**
     * Extracts all primary entries from the given aggregates as a list.
     */
    public static List<RepositoryLogEntry> getPrimaryEntries(Collection<RepositoryLogEntryAggregate> logEntries) {
        return CollectionUtils.map(logEntries, RepositoryLogEntryAggregate::getPrimaryEntry);
    }

    public Set<RepositoryLogEntry> getSecondaryLogEntries() {
        // The live set is returned, so callers that change it change this aggregate, including its
        // equals and hashCode.
        return secondaryLogEntries;
    }
}
