/*
 * Models SCM-Manager pull request comments in both directions: reading a listing, where comments
 * sit under _embedded.pullRequestComments and replies under each comment's own _embedded block,
 * and writing new comments, which get type COMMENT and, when a position is given, a location
 * naming file, hunk and new and old line. The same EmbeddedPullRequestComments class serves both
 * the top-level list and per-comment replies.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used to create inline comments on the pull request.
 */
public class ScmManagerPullRequestComments {

    public static class PullRequestComments {
        @JsonProperty("_embedded")
        private EmbeddedPullRequestComments embeddedPullRequestComments;

        public List<PullRequestComment> getComments() {
            // Reads the comment array from the _embedded wrapper; Arrays.asList gives a fixed-size
            // list backed by that array.
            return Arrays.asList(embeddedPullRequestComments.comments);
        }
    }

    public static class EmbeddedPullRequestComments {
        @JsonProperty("pullRequestComments")
        private PullRequestComment[] comments;

        @JsonProperty("replies")
        private List<PullRequestComment> replies;

        /**
         * Returns the deserialized replies list itself, not a copy.
         */
        public List<PullRequestComment> getReplies() {
            return replies;
        }
    }

    public static class PullRequestComment {

        @JsonProperty("comment")
        private String comment;

        @JsonProperty("id")
        private String id;

        @JsonProperty("type")
        private String type;

        @JsonProperty("date")
        private String date;

        @JsonProperty("author")
        private CommentAuthor author;

        // stays null for comments created without a location
        @JsonProperty("location")
        private CommentLocation location;

        @JsonProperty("_embedded")
        private EmbeddedPullRequestComments commentReplies;

        /**
         * Leaves every field null; Jackson can fill them from JSON.
         */
        public PullRequestComment() {
        }

        /**
         * Creates an inline comment; oldLineNumber may be null for lines that exist only on the
         * new side.
         */
        public PullRequestComment(String text, String file, String hunk, Integer newLineNumber, Integer oldLineNumber) {
            this.comment = text;
            this.type = "COMMENT";
            this.location = new CommentLocation(file, hunk, newLineNumber, oldLineNumber);
        }

        /**
         * Used for general comments: id, author and date are left unset as well.
         */
        public PullRequestComment(String text) {
            this.comment = text;
            this.type = "COMMENT";
        }

        public CommentAuthor getAuthor() {
            return author;
        }

        public String getId() {
            return id;
        }

        public String getDate() {
            return date;
        }

        public String getComment() {
            return comment;
        }

        public EmbeddedPullRequestComments getEmbeddedPullRequestComments() {
            return commentReplies;
        }

    }

    public record CommentAuthor(@JsonProperty("id") String id) {
        @JsonProperty("id")
        public String id() {
            return id;
        }
    }

    /**
     * Private, so it is only created through the inline-comment constructor; its accessors give
     * Jackson the JSON names.
     */
    private record CommentLocation(
            @JsonProperty("file") String file,
            @JsonProperty("hunk") String hunk,
            @JsonProperty("newLineNumber") Integer newLineNumber,
            @JsonProperty("oldLineNumber") Integer oldLineNumber) {

        @JsonProperty("file")
        public String file() {
            return file;
        }

        @JsonProperty("hunk")
        public String hunk() {
            return hunk;
        }

        @JsonProperty("newLineNumber")
        public Integer newLineNumber() {
            return newLineNumber;
        }

        @JsonProperty("oldLineNumber")
        public Integer oldLineNumber() {
            return oldLineNumber;
        }
    }
}
