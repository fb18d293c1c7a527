package com.melnevo.service.upload.base;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides utility methods for external upload services and also constants that are shared between those.
 */
public class ExternalUploadServiceUtils {

	/**
	 * The GET parameter name for the program version.
	 */
	public static final String VERSION_PARAMETER_NAME = "version";
	public static final String VERSION_PARAMETER_DESCRIPTION = "The parameter that contains the program version to "
			+ "which the uploaded coverage belongs.";
	public static final String UNKNOWN_VERSION_PARAMETER_ERROR =
			"The provided program version is not known to Melnevo.";

	/**
	 * The parameter name of the report.
	 */
	public static final String REPORT_PARAMETER_NAME = "report";

	public static final String NO_REPORTS_PROVIDED_ERROR = "No reports provided via the " + REPORT_PARAMETER_NAME
			+ " multi-part form data parameter";

	public static final String NO_REVISION_PROVIDED_ERROR =
			"Empty " + ExternalUploadServiceQueryOptions.REVISION_PARAMETER_NAME
					+ " provided. "
					+ "Please specify a valid revision.";

	/**
	 * Returns the commit descriptor corresponding to the given program version. Throws a {@link BadRequestException}
	 * with a descriptive error message if the version is not a key in the version index and therefore unknown to
	 * Melnevo.
	 *
	 * @return the commit descriptor corresponding to the given program version
	 */
	public static CommitDescriptor getCommitDescriptorFromVersionIndex(DotNetVersionIndex versionIndex, String version)
			throws StorageException {
		// A null commit from the index means the version is unknown; that is reported as a client
		// error, not as not found.
		CommitDescriptor commit = versionIndex.getVersionCommit(version);
		if (commit == null) {
			throw new BadRequestException("The given program version '" + version + "' is not known to Melnevo!");
		}

		return commit;
	}

	/**
	 * @return the {@link HistoryAccessOption} which is used for cases when the default branch persisted keys should be
	 * used
	 */
	public static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		// Reads the data exactly at the given commit.
		return HistoryAccessOption.readCommit(commit);
	}

}
