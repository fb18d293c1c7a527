/*
 * Reads one changed-file entry, where each path arrives as an object whose toString key holds the
 * path text; the getters unwrap that text.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketServerDiffPath {

    @JsonProperty("path")
    private Path path;

    @JsonProperty("srcPath")
    private Path srcPath;

    public String getPath() {
        return path.toString;
    }

    public String getSrcPath() {
        // A missing srcPath falls back to the destination path, so both getters then return the
        // same text.
        if (srcPath == null) {
            return getPath();
        }
        return srcPath.toString;
    }

    private static final class Path {

        @JsonProperty("toString")
        private final String toString;

        @JsonCreator
        public Path(@JsonProperty("toString") String toString) {
            this.toString = toString;
        }
    }
}
