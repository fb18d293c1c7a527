/*
 * Reads a list of SCM-Manager pull requests from the _embedded.pullRequests array of a JSON
 * response and exposes each pull request's fields as strings. Title and branch names pass through
 * fixEncoding on every read, while id, status, revisions and dates are returned unchanged.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ScmManagerPullRequests {

    public static class PullRequests {
        @JsonProperty("_embedded")
        private EmbeddedPullRequests embeddedPullRequests;

        public List<PullRequest> getPullRequests() {
            // Arrays.asList wraps the deserialized array as a fixed-size list.
            return Arrays.asList(embeddedPullRequests.pullRequests);
        }
    }

    private static class EmbeddedPullRequests {
        @JsonProperty("pullRequests")
        private PullRequest[] pullRequests;
    }

    public static class PullRequest {
        @JsonProperty("id")
        private String id;

        @JsonProperty("title")
        private String title;

        @JsonProperty("source")
        private String sourceBranch;

        @JsonProperty("target")
        private String targetBranch;

        @JsonProperty("status")
        private String status;

        @JsonProperty("sourceRevision")
        private String sourceRevision;

        @JsonProperty("targetRevision")
        private String targetRevision;

        @JsonProperty("creationDate")
        private String creationDate;

        @JsonProperty("lastModified")
        private String lastModified;

        public String getTitle() {
            // Decoded again on each call; the stored field keeps the raw value.
            return fixEncoding(title);
        }

        public String getId() {
            return id;
        }

        public String getSourceBranch() {
            return fixEncoding(sourceBranch);
        }

        public String getTargetBranch() {
            return fixEncoding(targetBranch);
        }

        public String getStatus() {
            return status;
        }

        public String getSourceRevision() {
            return sourceRevision;
        }

        public String getTargetRevision() {
            return targetRevision;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getLastModified() {
            return lastModified;
        }

        /**
         * Turns the string back into bytes as ISO-8859-1 and decodes them as UTF-8, so text whose
         * UTF-8 bytes were read as Latin-1 is restored; characters outside ISO-8859-1 become '?'
         * bytes first. A null input throws NullPointerException.
         */
        private static String fixEncoding(String input) {
            return new String(input.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }
}
