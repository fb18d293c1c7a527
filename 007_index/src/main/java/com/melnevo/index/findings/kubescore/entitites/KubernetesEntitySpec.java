/*
 * Holds the spec part of an entity: host-sharing settings, the grace period and the
 * service-account token setting as strings, the container and init-container lists, and nested
 * entities for the pod template, the job template and volume claim templates. Because the nested
 * parts are KubernetesEntity objects that carry their own spec, a workload can be walked down
 * several levels. For example, a reader can go from a job template's spec to its pod template's
 * spec to its containers. All fields start null and change only through their setters.
 */
package com.melnevo.index.findings.kubescore.entitites;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("all")
public final class KubernetesEntitySpec {
    private @Nullable String type;
    /**
     * The three host flags are kept as raw strings, so any comparison with true or false is left
     * to the reader.
     */
    private @Nullable String hostIPC;
    private @Nullable String hostPID;
    private @Nullable String hostNetwork;
    /**
     * Each claim template is a full entity with its own metadata and spec.
     */
    private @Nullable List<KubernetesEntity> volumeClaimTemplates;
    private @Nullable KubernetesEntity template;
    private @Nullable KubernetesEntity jobTemplate;
    /**
     * Stored as a string, not a number; no parsing or range check happens here.
     */
    private @Nullable String terminationGracePeriodSeconds;
    private @Nullable List<KubernetesEntityContainer> containers;
    private @Nullable List<KubernetesEntityContainer> initContainers;
    private @Nullable String automountServiceAccountToken;

    public KubernetesEntitySpec() {
    }

    /**
     * Ignores its argument; like the no-argument constructor, it leaves every field null.
     */
    public KubernetesEntitySpec(Object dummy) {
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    public void setHostIPC(@Nullable String hostIPC) {
        this.hostIPC = hostIPC;
    }

    public void setHostPID(@Nullable String hostPID) {
        this.hostPID = hostPID;
    }

    public void setHostNetwork(@Nullable String hostNetwork) {
        this.hostNetwork = hostNetwork;
    }

    public void setVolumeClaimTemplates(@Nullable List<KubernetesEntity> volumeClaimTemplates) {
        this.volumeClaimTemplates = volumeClaimTemplates;
    }

    public void setTemplate(@Nullable KubernetesEntity template) {
        this.template = template;
    }

    public void setJobTemplate(@Nullable KubernetesEntity jobTemplate) {
        this.jobTemplate = jobTemplate;
    }

    public void setTerminationGracePeriodSeconds(@Nullable String terminationGracePeriodSeconds) {
        this.terminationGracePeriodSeconds = terminationGracePeriodSeconds;
    }

    public void setContainers(@Nullable List<KubernetesEntityContainer> containers) {
        this.containers = containers;
    }

    public void setInitContainers(@Nullable List<KubernetesEntityContainer> initContainers) {
        this.initContainers = initContainers;
    }

    public void setAutomountServiceAccountToken(@Nullable String automountServiceAccountToken) {
        this.automountServiceAccountToken = automountServiceAccountToken;
    }

    public @Nullable String getType() {
        return type;
    }

    public @Nullable String getHostIPC() {
        return hostIPC;
    }

    public @Nullable String getHostPID() {
        return hostPID;
    }

    public @Nullable String getHostNetwork() {
        return hostNetwork;
    }

    public @Nullable List<KubernetesEntity> getVolumeClaimTemplates() {
        return volumeClaimTemplates;
    }

    public @Nullable KubernetesEntity getTemplate() {
        return template;
    }

    public @Nullable KubernetesEntity getJobTemplate() {
        return jobTemplate;
    }

    public @Nullable String getTerminationGracePeriodSeconds() {
        return terminationGracePeriodSeconds;
    }

    public @Nullable List<KubernetesEntityContainer> getContainers() {
        return containers;
    }

    public @Nullable List<KubernetesEntityContainer> getInitContainers() {
        return initContainers;
    }

    public @Nullable String getAutomountServiceAccountToken() {
        return automountServiceAccountToken;
    }
}
