/*
 * Holds an entity's name, namespace, labels and annotations as nullable fields with plain setters
 * and getters.
 */
package com.melnevo.index.findings.kubescore.entitites;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("all")
public final class KubernetesEntityMetadata {
    /**
     * Map values are typed as Object, so entries are not limited to strings; readers must check or
     * convert each value themselves.
     */
    private @Nullable Map<String, Object> annotations;
    private @Nullable String name;
    private @Nullable Map<String, Object> labels;
    /**
     * Null when unset; no default namespace is filled in here.
     */
    private @Nullable String namespace;

    public void setAnnotations(@Nullable Map<String, Object> annotations) {
        this.annotations = annotations;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setLabels(@Nullable Map<String, Object> labels) {
        this.labels = labels;
    }

    public void setNamespace(@Nullable String namespace) {
        this.namespace = namespace;
    }

    public @Nullable Map<String, Object> getAnnotations() {
        return annotations;
    }

    public @Nullable String getName() {
        return name;
    }

    public @Nullable Map<String, Object> getLabels() {
        return labels;
    }

    public @Nullable String getNamespace() {
        return namespace;
    }
}
