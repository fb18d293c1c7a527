/*
 * Models a pull request comment with id, text, version, nested replies and an optional parent
 * reference. Jackson builds it through the three-argument creator and fills replies and parent by
 * field. The four-argument constructor sets the parent when building a reply.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class BitbucketServerPullRequestComment {

    /**
     * The field annotations and the constructor parameters share these property names, so both
     * stay in step.
     */
    private static final String ID_PROPERTY = "id";
    private static final String TEXT_PROPERTY = "text";
    private static final String VERSION_PROPERTY = "version";
    private static final String COMMENTS_PROPERTY = "comments";
    private static final String PARENT_PROPERTY = "parent";

    @JsonProperty(ID_PROPERTY)
    private final Long id;

    @JsonProperty(TEXT_PROPERTY)
    private final String text;

    @JsonProperty(VERSION_PROPERTY)
    private final Long version;

    @JsonProperty(COMMENTS_PROPERTY)
    private BitbucketServerPullRequestComment[] replies;

    @JsonProperty(PARENT_PROPERTY)
    private Parent parent;

    @JsonCreator
    public BitbucketServerPullRequestComment(@JsonProperty(ID_PROPERTY) Long id,
                                             @JsonProperty(TEXT_PROPERTY) String text,
                                             @JsonProperty(VERSION_PROPERTY) Long version) {
        this.id = id;
        this.text = text;
        this.version = version;
    }

    /**
     * Sets the parent from the given id, so serializing this object emits a parent object carrying
     * that id.
     */
    public BitbucketServerPullRequestComment(@JsonProperty(ID_PROPERTY) Long id,
                                             @JsonProperty(TEXT_PROPERTY) String text,
                                             @JsonProperty(VERSION_PROPERTY) Long version, long parentId) {
        this.id = id;
        this.text = text;
        this.version = version;
        this.parent = new Parent(parentId);
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Wraps the replies array as a fixed-size list backed by that array.
     */
    public List<BitbucketServerPullRequestComment> getReplies() {
        return Arrays.asList(replies);
    }

    /**
     * Nested as an object that holds only the parent's id, matching the JSON shape of the parent
     * key.
     */
    private record Parent(@JsonProperty("id") long id) {

        @JsonCreator
        private Parent {
        }
    }
}
