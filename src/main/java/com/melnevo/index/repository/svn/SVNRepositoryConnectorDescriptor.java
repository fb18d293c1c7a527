package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/** {@link ConnectorDescriptor} for Subversion (SVN) repositories. */
@ConnectorDescriptor
public class SVNRepositoryConnectorDescriptor extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** Option name of {@link #branchesDirectory}. */
	public static final String BRANCHES_DIRECTORY_OPTION = "Branches directory";

	/** Option name of {@link #enableExternals}. */
	public static final String ENABLE_EXTERNALS_OPTION = "Enable externals";

	/** Option name of {@link #externalsIncludePatterns}. */
	public static final String EXTERNALS_INCLUDES_OPTION = "Externals includes";

	/** Option name of {@link #externalsExcludePatterns}. */
	public static final String EXTERNALS_EXCLUDES_OPTION = "Externals excludes";

	/** Option name of {@link #ignoredRevisions}. */
	public static final String IGNORED_REVISIONS_OPTION = "Ignored revisions";

	/** The directory holding the branches, relative to the repository URL with path suffix. */
	@ConfigExposed(name = BRANCHES_DIRECTORY_OPTION, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The directory (relative to the URL and path suffix) that contains the branches. The default branch is 'trunk', next to it.")
	public String branchesDirectory = "branches";

	/** Whether the content of externals (svn:externals) is analyzed as well. */
	@ConfigExposed(name = ENABLE_EXTERNALS_OPTION, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Whether to analyze the content of externals (svn:externals) as well.")
	public boolean enableExternals = false;

	/** Ant patterns of the externals to include (all if empty). */
	@ConfigExposed(name = EXTERNALS_INCLUDES_OPTION, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Ant patterns of the externals to include. If empty, all externals are included.", multilineText = true)
	public final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Ant patterns of the externals to exclude (applied after the includes). */
	@ConfigExposed(name = EXTERNALS_EXCLUDES_OPTION, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Ant patterns of the externals to exclude (applied after the includes).", multilineText = true)
	public final List<String> externalsExcludePatterns = new ArrayList<>();

	/** The revisions to skip, e.g. "5, 10-12". */
	@ConfigExposed(name = IGNORED_REVISIONS_OPTION, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Revisions that are skipped, as single revisions or ranges separated by commas, e.g. '5, 10-12'.")
	public String ignoredRevisions = "";

	/** Constructor. */
	public SVNRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SVN, SVNUtils.TRUNK_DIR_NAME);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return SvnChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return SvnContentUpdater.class;
	}

	/** Creates the log cache of this repository, named after the repository identifier. */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(SvnLogCacheIndex.class, getLogCacheIndexName());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.BRANCHES_DIRECTORY_PARAMETER, branchesDirectory);
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.ENABLE_EXTERNALS_PARAMETER, enableExternals);
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.EXTERNALS_INCLUDE_PATTERN_PARAMETER,
				ITriggerParameter.of(externalsIncludePatterns));
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.EXTERNALS_EXCLUDE_PATTERN_PARAMETER,
				ITriggerParameter.of(externalsExcludePatterns));
		if (!StringUtils.isEmpty(ignoredRevisions)) {
			triggerBuilder.setTriggerParameter(SVNRepositoryConnector.IGNORED_REVISIONS_PARAMETER, ignoredRevisions);
		}
		triggerBuilder.renameIndex(SvnLogCacheIndex.NAME, getLogCacheIndexName());
		super.setCommonParameters(triggerBuilder, triggerCreator);
	}

	private String getLogCacheIndexName() {
		return repositoryIdentifier + "-" + SvnLogCacheIndex.NAME;
	}

	/** Checks the ignored revisions and, with branching enabled, that a branches directory is set. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		try {
			SVNRepositoryConnector.parseIgnoredRevisions(ignoredRevisions);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
		if (branchingEnabled && StringUtils.isEmpty(branchesDirectory)) {
			throw new ConnectorValidationException(
					"Please set the branches directory when branch analysis is enabled.");
		}
	}

	/** Accepts the protocols of {@link ESvnProtocol}. */
	@Override
	protected Predicate<String> validUriProtocol() {
		return urlProtocol -> Arrays.stream(ESvnProtocol.values())
				.anyMatch(svnProtocol -> svnProtocol.getProtocol().equals(urlProtocol));
	}

	/**
	 * With branching enabled, checks whether the branch (other than trunk) exists as a directory in the branches
	 * directory at the head revision.
	 */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName)
			throws ConnectorValidationException {
		if (!branchingEnabled) {
			return false;
		}
		if (SVNUtils.TRUNK_DIR_NAME.equals(branchName)) {
			return true;
		}
		ExternalCredentials credentials = resolveExternalCredentials();
		try {
			SVNRepository repository = SVNUtils.createRepository(getRepositoryUri().toString(), credentials.username,
					credentials.password);
			try {
				return SVNUtils.directoryExists(SVNUtils.createBranchUri(getRepositoryUri().toString(),
						branchesDirectory, branchName), -1, repository);
			} finally {
				repository.closeSession();
			}
		} catch (SVNException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
