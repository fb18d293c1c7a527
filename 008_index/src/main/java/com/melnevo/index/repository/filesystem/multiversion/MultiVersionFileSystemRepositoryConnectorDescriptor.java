/*
 * Declares the multi-version file system connector. It ties the connector type to its change
 * retriever, change persister and content updater step classes, and it checks the configuration by
 * parsing each revision folder of the input directory as a commit. The static directory listing is
 * also used by the branch retriever and by the connection.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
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

/**
 * Connector descriptor for the MULTI_VERSION_FILE_SYSTEM connector. Given a directory, the subdirectories are treated
 * as revisions, which may belong to different branches.
 */
@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** The prefix for common directories that are not treated as revisions */
	static final String COMMON_DIRECTORY_PREFIX = "common-";

	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return MultiVersionFileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return MultiVersionFileSystemChangePersister.class;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// A direct cast between these two Class types would not compile, so the value goes through
		// Class<?>. The resulting unchecked cast is what the annotation silences.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class<?>) MultiVersionFileSystemContentUpdater.class;
	}

	/**
	 * Returns the names of all subdirectories of the given {@code baseDirectory}.
	 * Ignores hidden directories.
	 */
	public static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// Plain files and hidden directories are dropped, so only visible subdirectories become
		// candidate revisions.
		File[] filesInDirectory = baseDirectory
				.listFiles(file -> file.isDirectory() && !file.isHidden());
		// listFiles returns null when the path is not a directory or cannot be read, and callers
		// then get an empty list.
		if (filesInDirectory == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));
		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}
		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
		for (String name : directoryNames) {
			try {
				// System file names and common- folders are not revisions, which matches the
				// filter the connection applies when it loads commits.
				if (!FileSystemUtils.isSystemFileName(name)
						&& !name.startsWith(COMMON_DIRECTORY_PREFIX)) {
					allCommits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
				}
			} catch (RepositoryException e) {
				// A name that cannot be parsed as a commit fails validation, and the parse error
				// is kept as the cause.
				throw new ConnectorValidationException(e);
			}
		}
		// Collections.min uses the commits' own ordering to pick the earliest revision.
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
		// A timestamp of 1 for this earliest commit is rejected, while a timestamp of 2 passes.
		if (firstCommit.getTimestamp() < 2) {
			throw new ConnectorValidationException("The timestamp of the directory \""
					+ firstCommit.getDirectoryName() + "\"" +
					"must be greater than 1.");
		}
	}

}
