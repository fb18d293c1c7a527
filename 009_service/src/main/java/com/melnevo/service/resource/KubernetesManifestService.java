/*
 * Returns the full Kubernetes manifest built for a Helm chart or Kustomization at a given commit.
 * The commit is turned into a history option, and the Kubernetes manifest index is opened at that
 * point. The manifest stored under the raw uniform path string is then wrapped for output. When
 * the index holds no manifest for the path, the method returns null.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The resource server service for queries about full Kubernetes manifests.
 */
@Path("api/projects/{project}/kubernetes-manifest/{uniformPath: .*}")
public class KubernetesManifestService extends ApiBase {

    @GET
    @Operation(summary = "Get full Kubernetes manifest", description = """
            Returns the content of the full Kubernetes manifest which is built from the given Helm chart or Kustomization. Returns null in case no full manifest is available for the given uniform path, e.g. a non-root Kustomization.""", tags = "Source Code", responses = {
            @ApiResponse(responseCode = "204", description = "The uniform path is not available.") })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public @Nullable FormattedTokenElementInfo getKubernetesManifest(
            @PathParam("uniformPath") String uniformPath,
            @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws StorageException {
        // The index is opened with this history option so that the manifest matches the requested
        // commit.
        HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
        KubernetesManifestIndex kubernetesManifestIndex = openProjectIndex(KubernetesManifestIndex.class,
                historyAccessOption);

        // The path is passed as received, as a plain string, without conversion to a uniform path
        // object.
        TokenElementInfo value = kubernetesManifestIndex.getKubernetesManifest(uniformPath);
        // Null means that no manifest exists, for example for a Kustomization that is not a root.
        // The operation documents this case as a 204 response.
        if (value == null) {
            return null;
        }
        return new FormattedTokenElementInfo(value, CollectionUtils.emptySet());
    }
}
