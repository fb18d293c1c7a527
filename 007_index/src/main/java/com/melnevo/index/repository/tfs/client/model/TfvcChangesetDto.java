/*
 * Describes a changeset read from JSON: its id, author, optional comment, and creation time. The
 * time stays as text until getDate parses it. The fields are package-private, and setChangesetId
 * lets tests change the id.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class TfvcChangesetDto {

    @JsonProperty("changesetId")
    int changesetId;

    @JsonProperty("createdDate")
    String createdDate;

    @JsonProperty("comment")
    @Nullable String comment;

    @JsonProperty("author")
    TfvcIdentityRefDto author;

    public TfvcIdentityRefDto getAuthor() {
        return author;
    }

    public int getChangesetId() {
        return changesetId;
    }

    public @Nullable String getComment() {
        return comment;
    }

    public Date getDate() {
        // Parses on every call with ISO_INSTANT. Text that it can't parse throws
        // DateTimeParseException, and a null createdDate throws NullPointerException.
        TemporalAccessor ta = DateTimeFormatter.ISO_INSTANT.parse(createdDate);
        return Date.from(Instant.from(ta));
    }

    @VisibleForTesting
    public void setChangesetId(int changesetId) {
        this.changesetId = changesetId;
    }
}
