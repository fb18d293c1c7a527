/*
 * Holds one container port's host port as a nullable string, with no numeric parsing or range
 * check.
 */
package com.melnevo.index.findings.kubescore.entitites;

import org.checkerframework.checker.nullness.qual.Nullable;

public class KubernetesEntityContainerPort {
    private @Nullable String hostPort;

    public void setHostPort(@Nullable String hostPort) {
        this.hostPort = hostPort;
    }

    public @Nullable String getHostPort() {
        return hostPort;
    }
}
