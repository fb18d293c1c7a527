/*
 * Resolves which spec item branches belong to a code branch by loading the project's configuration
 * and delegating the choice to the spec item index.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Spec item related static helper methods */
public class SpecItemUtils {

    /** @see SpecItemIndex#getPossibleSpecItemBranches(String, ProjectConfiguration) */
    public static Set<String> getPossibleSpecItemBranches(String codeBranch, PublicProjectId publicProjectId,
            IndexLayer indexLayer) throws StorageException {
        // The configuration is loaded again on every call and is not cached here.
        ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(publicProjectId, indexLayer);
        return SpecItemIndex.getPossibleSpecItemBranches(codeBranch, projectConfiguration);
    }
}
