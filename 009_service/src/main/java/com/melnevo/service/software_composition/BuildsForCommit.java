package com.melnevo.service.software_composition;

import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains the builds for a commit. For commits on which different builds might be deployed it is possible
 * that multiple builds belong to one commit.
 */
public record BuildsForCommit(CommitDescriptor commit, List<NameWithVersion> builds) {
}
