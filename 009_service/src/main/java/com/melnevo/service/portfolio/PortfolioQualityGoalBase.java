package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for a quality goal on a project in a portfolio. */
public abstract class PortfolioQualityGoalBase implements Serializable {

	/** Stores the information of the Melnevo-Project that this portfolio item refers to. */
	@JsonProperty
	protected ProjectInfo projectInfo;

	/** The index layer through which the storage of the project is opened. */
	protected final transient IndexLayer indexLayer;

	/**
	 * The index layer is transient and not a JSON property, so a deserialized instance has it
	 * null and cannot reach any index.
	 */
	public PortfolioQualityGoalBase(ProjectInfo projectInfo, IndexLayer indexLayer) {
		this.projectInfo = projectInfo;
		this.indexLayer = indexLayer;
	}

	public ProjectInfo getProjectInfo() {
		return projectInfo;
	}

	/**
	 * Reads the analysis state of the project's primary public id; a storage failure propagates as
	 * StorageException instead of counting as not assessable.
	 */
	public boolean canBeAssessed() throws StorageException {
		ProjectAnalysisProgressIndex projectAnalysisIndex = getIndexLayer().openNonHistorizedProjectIndex(
				ProjectAnalysisProgressIndex.class, projectInfo.getPrimaryPublicId());
		return projectAnalysisIndex.getAnalysisState().equals(EAnalysisState.LIVE_ANALYSIS);
	}

	/**
	 * Resolves the project's storage system from the stored project info on every call; nothing is
	 * cached.
	 */
	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		return indexLayer.openProjectStorageSystem(projectInfo);
	}

	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}
}
