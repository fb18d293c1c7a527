package com.melnevo.index.findings;

import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Contains common methods used by integrated analyses for C/C++.
 */
public final class CppIntegratedToolUtils {

	/**
	 * Returns <code>true</code> when the shallow re-analysis on included header
	 * change was disabled via feature toggle.
	 */
	public static boolean isReanalyzeOnHeaderChangeAnalysisDisabled() {
		// The toggle is named DISABLE, so an enabled toggle means the re-analysis is off.
		return EFeatureToggle.CPP_DISABLE_REPARSE_ON_HEADER_CHANGE.isEnabled();
	}

	/**
	 * Determines the paths where reanalysis is required in this commit.
	 *
	 * @param reparseRequiredIndex Needs to contain the data from this commit.
	 * @param commit This commit
	 * @return the list of (uniform) path names which have to be reanalyzed
	 */
	public static List<String> determineReanalysisRequiredPaths(ReparseRequiredIndex reparseRequiredIndex,
																CommitDescriptor commit) throws StorageException {
		// Copied into a new list, so callers can modify the result without touching the index
		// result.
		return new ArrayList<>(reparseRequiredIndex.getAdditionalReparsingRequiredPaths(commit));
	}

	private CppIntegratedToolUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
