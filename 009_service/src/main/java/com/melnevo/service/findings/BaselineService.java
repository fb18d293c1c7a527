/*
 * Serves a project's finding baselines through the baseline index, supporting reading, creating,
 * renaming and deleting entries. Each call opens the index anew through getIndex.
 */
package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Finding baselines service. */
@Path("api/projects/{project}/baselines")
public class BaselineService extends ApiBase implements IBaselineServiceApi {

	@Override
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		return getIndex().getAllBaselines();
	}

	@Override
	public BaselineInfo getBaseline(String baseline) throws StorageException {
		BaselineInfo element = getIndex().getBaseline(baseline);
		if (element == null) {
			throw new NotFoundException("Baseline '" + baseline + "' doesn't exist.");
		}
		return element;
	}

	@Override
	public void createOrUpdateBaseline(String baseline, String oldBaselineName, BaselineInfo newBaselineInfo)
			throws StorageException {
		// The path name and the entity's name must agree ignoring case, so "Release" in the path
		// accepts an entity named "release".
		if (!baseline.equalsIgnoreCase(newBaselineInfo.getName())) {
			throw new BadRequestException("Baseline given in path and entity must match!");
		}
		// A rename deletes the old entry first. If the old name does not exist, deleteBaseline
		// throws NotFoundException and the new entry is never written. An old name equal to the
		// path name is not deleted, so a plain update just overwrites the entry.
		if (oldBaselineName != null && !baseline.equals(oldBaselineName)) {
			deleteBaseline(oldBaselineName);
		}
		getIndex().setBaseline(baseline, newBaselineInfo);
	}

	@Override
	public void deleteBaseline(String baseline) throws StorageException {
		BaselineInfo currentBaseline = getIndex().getBaseline(baseline);
		if (currentBaseline == null) {
			throw new NotFoundException("Element doesn't exist: " + baseline);
		}
		// Removal uses the name stored in the found info, not the value given in the path.
		getIndex().removeBaseline(currentBaseline.getName());
	}

	/** Returns the configured baseline index. */
	private BaselineIndex getIndex() throws StorageException {
		// The index is opened with a null history option on every call instead of being kept in a
		// field.
		return openProjectIndex(BaselineIndex.class, null);
	}

}
