/*
 * Locates an inline comment in a pull request diff by the commit pair, the new and old file paths
 * and the line number, plus the file type, line type and diff type strings.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerPullRequestInlineCommentAnchor(@JsonProperty("fromHash") String fromHash,
                                                            @JsonProperty("toHash") String toHash,
                                                            @JsonProperty("path") String path,
                                                            @JsonProperty("srcPath") String srcPath,
                                                            @JsonProperty("line") long line,
                                                            @JsonProperty("fileType") String fileType,
                                                            @JsonProperty("lineType") String lineType,
                                                            @JsonProperty("diffType") String diffType) {
    /**
     * Shorthand used by the inline comment constructor. It fixes fileType to TO and diffType to
     * EFFECTIVE, so callers pass only the fields that vary.
     */
    public BitbucketServerPullRequestInlineCommentAnchor(String fromHash, String toHash, String path,
                                                         String srcPath, long line, String lineType) {
        this(fromHash, toHash, path, srcPath, line, "TO", lineType, "EFFECTIVE");
    }

    @JsonCreator
    public BitbucketServerPullRequestInlineCommentAnchor {
    }
}
