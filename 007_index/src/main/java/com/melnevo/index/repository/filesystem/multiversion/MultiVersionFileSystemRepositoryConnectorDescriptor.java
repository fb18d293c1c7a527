/*
 * Describes the multi-version file system connector, wires in its change retriever and content
 * updater steps, and checks its configuration before use. Validation lists the visible
 * subdirectories of the input directory and turns each non-system one into a commit on the default
 * branch. It then requires the smallest of those commits to carry a timestamp greater than 1. The
 * static directory listing is shared with the connection, so both see the same candidate snapshot
 * directories.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Connector descriptor for {@link MultiVersionFileSystemRepositoryConnector}. */
@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/**
	 * Constructor
	 */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class;
	}

	public static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// Only direct, non-hidden subdirectories count; plain files are ignored. listFiles returns
		// null when the path is not a directory or cannot be read, which yields an empty list
		// here.
		File[] filesInDirectory = baseDirectory.listFiles(file -> file.isDirectory() && !file.isHidden());
		if (filesInDirectory == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// An input directory that is missing or has no visible subdirectories fails validation
		// here.
		List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));
		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}

		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
		for (String name : directoryNames) {
			try {
				// System names are skipped as in the connection constructor, so validation covers
				// the same directories that get imported.
				if (FileSystemUtils.isSystemFileName(name)) {
					continue;
				}
				allCommits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
			} catch (RepositoryException e) {
				// A directory name the commit cannot be built from is reported as a validation
				// error instead of failing later during import.
				throw new ConnectorValidationException(e);
			}
		}

		// The minimum uses the commits' natural order, the same one used to sort branch lists;
		// e.g. a smallest timestamp of 1 or 0 is rejected, while 2 passes.
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
		if (firstCommit.getTimestamp() < 2) {
			throw new ConnectorValidationException("The timestamp of the directory \""
					+ firstCommit.getDirectoryName() + "\"must be greater than 1.");
		}
	}
}
