/*
 * Wraps a single URL that Jackson reads and writes under the url key.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ScmMelnevoPluginUrl(@JsonProperty("url") String url) {
    @JsonProperty("url")
    public String url() {
        return url;
    }
}
