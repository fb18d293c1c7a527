/*
 * Holds a repository's webhook list for reading and writing through the SCM-Manager API; each hook
 * carries a URL pattern and HTTP method, with executeOnEveryCommit fixed at false and
 * sendCommitData at true.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * This class holds the webhook configuration of an SCM-Manager repository.
 */
public class ScmManagerWebHooks {

    public static class WebHooks {
        @JsonProperty("webhooks")
        private WebHook[] webHooks;

        /**
         * Returns a fixed-size view over the array; set writes through, while add and remove
         * throw.
         */
        public List<WebHook> getWebHooks() {
            return Arrays.asList(webHooks);
        }

        public void setWebHooks(List<WebHook> webHooks) {
            // Copies the list into a new array, so later changes to the passed list do not affect
            // this object.
            this.webHooks = webHooks.toArray(new WebHook[0]);
        }
    }


    public static class WebHook {
        @JsonProperty("urlPattern")
        private final String urlPattern;

        @JsonProperty("method")
        private final String method;

        @JsonProperty("executeOnEveryCommit")
        private final boolean executeOnEveryCommit;

        @JsonProperty("sendCommitData")
        private final boolean sendCommitData;

        @JsonCreator
        public WebHook(@JsonProperty("urlPattern") String urlPattern, @JsonProperty("method") String method) {
            this.urlPattern = urlPattern;
            this.method = method;
            this.executeOnEveryCommit = false;
            this.sendCommitData = true;
        }

        public String getUrlPattern() {
            return urlPattern;
        }

        public String getMethod() {
            return method;
        }
    }
}
