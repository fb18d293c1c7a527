/*
 * Request body for an inline comment: the text plus an anchor that locates it by commit hashes,
 * file paths, line and line type.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerInlinePullRequestComment(@JsonProperty("text") String text,
                                                      @JsonProperty("anchor") BitbucketServerPullRequestInlineCommentAnchor anchor) {
    /**
     * Builds the anchor from flat arguments and leaves the file type and diff type to the anchor's
     * own defaults.
     */
    public BitbucketServerInlinePullRequestComment(String text, String fromHash, String toHash, String path,
                                                   String srcPath, long line, String lineType) {
        this(text, new BitbucketServerPullRequestInlineCommentAnchor(fromHash, toHash, path, srcPath, line, lineType));
    }

    @JsonCreator
    public BitbucketServerInlinePullRequestComment {
    }
}
