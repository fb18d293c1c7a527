/*
 * Wraps a status string into a JSON body with a single status key.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerCodeStatus(@JsonProperty("status") String status) {

    @JsonCreator
    public BitbucketServerCodeStatus {
    }
}
