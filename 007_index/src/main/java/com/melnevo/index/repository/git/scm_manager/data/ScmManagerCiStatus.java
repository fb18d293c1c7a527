/*
 * Builds a commit status body for SCM-Manager whose outcome and label come from a count of
 * findings. The fields are final and set only in the constructor, and Jackson writes them under
 * the annotated names.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class holds the CI status for a pull request (also called a "commit status" in SCM-Manager) and can be used to
 * push it to SCM-Manager through the API.
 */
public class ScmManagerCiStatus {

    public static class CiStatus {

        @JsonProperty("name")
        private final String name;

        @JsonProperty("type")
        private final String type;

        @JsonProperty("displayName")
        private final String displayName;

        @JsonProperty("status")
        private final String status;

        @JsonProperty("url")
        private final String url;

        @JsonCreator
        public CiStatus(String name, String type, String url, int findingsCount) {
            this.name = name;
            this.type = type;
            this.url = url;
            // Only a count of exactly zero gives SUCCESS; any other value, negative included,
            // gives FAILURE. For 3 the text becomes "This pull request would add 3 new finding"
            // before pluralize receives it together with the count.
            if (findingsCount == 0) {
                status = "SUCCESS";
                displayName = "No new findings";
            } else {
                status = "FAILURE";
                String description = "This pull request would add " + findingsCount + " new finding";
                description = StringUtils.pluralize(description, findingsCount);
                displayName = description;
            }
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }
    }

}
