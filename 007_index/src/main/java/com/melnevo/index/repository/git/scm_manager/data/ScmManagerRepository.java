/*
 * Finds an HTTP clone address in SCM-Manager repository JSON by scanning the protocol entries
 * under _links.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class is used to determine the repository URI from the SCM-Manager repository data.
 */
public class ScmManagerRepository {

    @JsonProperty("_links")
    private @Nullable Links links;

    /**
     * Returns empty when _links is absent; otherwise the first HTTP-style protocol decides.
     */
    public Optional<URI> getCloneUri() {
        if (links == null) {
            return Optional.empty();
        }
        return links.getHttpCloneUri();
    }


    private static class Links {

        @JsonProperty("protocol")
        private Protocol[] protocols;

        private Optional<URI> getHttpCloneUri() {
            // startsWith("http") matches both http and https, and array order decides which one
            // wins, so the order of protocols in the JSON matters; the result is empty if none
            // matches.
            return Arrays.stream(protocols)
                    .filter(protocol -> protocol.getName().startsWith("http"))
                    .findFirst()
                    .map(Protocol::getHref);
        }
    }

    private static class Protocol {

        @JsonProperty("name")
        private String name;

        @JsonProperty("href")
        private URI href;

        private String getName() {
            return name;
        }

        private URI getHref() {
            return href;
        }
    }
}
