/*
 * Holds one Kubernetes object as a tree of mutable, nullable fields. An entity can nest a template
 * entity directly and also hold a spec, and the spec can nest further entities, so pod templates
 * and job templates reuse this same type at every level. Values are set and read only through
 * plain setters and getters, with no validation, defaults or parsing. That is why flag-like fields
 * such as the service-account token setting stay as strings.
 */
package com.melnevo.index.findings.kubescore.entitites;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("all")
public final class KubernetesEntity {
    private @Nullable String apiVersion;
    private @Nullable String kind;
    private @Nullable KubernetesEntitySpec spec;
    /**
     * Same type as the enclosing class, so an entity can recurse to any depth; a null ends the
     * chain.
     */
    private @Nullable KubernetesEntity template;
    private @Nullable KubernetesEntityMetadata metadata;
    private @Nullable String type;
    private @Nullable String automountServiceAccountToken;
    /**
     * Null when never set, so callers must handle null rather than expect an empty list.
     */
    private @Nullable List<KubernetesEntityDependency> dependencies;


    public void setDependencies(@Nullable List<KubernetesEntityDependency> dependencies) {
        this.dependencies = dependencies;
    }

    public void setMetadata(@Nullable KubernetesEntityMetadata metadata) {
        this.metadata = metadata;
    }

    public void setAutomountServiceAccountToken(@Nullable String automountServiceAccountToken) {
        this.automountServiceAccountToken = automountServiceAccountToken;
    }

    public void setApiVersion(@Nullable String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setKind(@Nullable String kind) {
        this.kind = kind;
    }

    public void setSpec(@Nullable KubernetesEntitySpec spec) {
        this.spec = spec;
    }

    public void setTemplate(@Nullable KubernetesEntity template) {
        this.template = template;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    public @Nullable List<KubernetesEntityDependency> getDependencies() {
        return dependencies;
    }

    public @Nullable String getApiVersion() {
        return apiVersion;
    }

    public @Nullable String getKind() {
        return kind;
    }

    public @Nullable KubernetesEntitySpec getSpec() {
        return spec;
    }

    public @Nullable KubernetesEntity getTemplate() {
        return template;
    }

    public @Nullable KubernetesEntityMetadata getMetadata() {
        return metadata;
    }

    public @Nullable String getType() {
        return type;
    }

    public @Nullable String getAutomountServiceAccountToken() {
        return automountServiceAccountToken;
    }
}
