/*
 * Holds the port list of one container entry in a spec; the list is stored as given and may be
 * null.
 */
package com.melnevo.index.findings.kubescore.entitites;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class KubernetesEntityContainer {
    private @Nullable List<KubernetesEntityContainerPort> ports;

    public void setPorts(@Nullable List<KubernetesEntityContainerPort> ports) {
        this.ports = ports;
    }

    public @Nullable List<KubernetesEntityContainerPort> getPorts() {
        return ports;
    }
}
