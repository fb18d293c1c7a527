package com.melnevo.core.runtime.impl;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Opens the storage system of all projects to warm them up. This includes
 * de-serializing all index configurations and opening the associated indexes.
 */
public class WarmUpStorageSystemTrigger extends MaintenanceTriggerBase {
	@Override
	public void execute() throws Exception {
		// Warms every known project, so the cost grows with the number of projects.
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			indexLayer.getRawStorageSystemProvider().warmUpStorageSystem(projectInfo.getInternalId());
		}
	}
}
