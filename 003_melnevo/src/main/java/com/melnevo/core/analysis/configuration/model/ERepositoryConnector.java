/*
 * Enumerates the supported repository connectors. Each constant carries display metadata (readable
 * name, logo path, website, short and optional long description), whether it is account-based,
 * which password type it asks for, and a beta flag, all exposed to JSON through @JsonProperty. A
 * chain of constructors fills in defaults, so most constants pass only four to seven arguments.
 * Once all constants exist, a static block indexes them by readable name for findByReadableName
 * and getReadableNames. Three exhaustive switch expressions then sort constants into Git-based,
 * artifact-store, and skipped by PreCommit 3.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * List of all connectors for repositories.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

    /**
     * Uses the six-argument constructor, so it is account-based with an access token, not beta,
     * and has no long description.
     */
    TFS(
            "Azure DevOps TFVC (TFS)",
            "images/connectors/tfvc.png",
            "https://docs.microsoft.com/en-us/azure/devops/repos/tfvc/?toc=" +
                    "%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Ftoc.json&bc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Fbreadcrumb%2Ftoc." +
                    "json&view=azure-devops", "Reads files from Azure DevOps stored in a Team Foundation Version " +
            "Control repository (formerly known as TFS).", true, EPasswordType.ACCESS_TOKEN),
    /**
     * Five-argument form with accountBased false; the password type falls back to PASSWORD and the
     * website string is left empty.
     */
    FILE_SYSTEM("File System", "images/connectors/file.png", "",
            "Reads files from a directory in the local file " + "system.", false),
    /**
     * The readable name comes from EVersionControlSystemType.GIT's label, so changing that label
     * also changes the key findByReadableName expects. The four-argument form makes it
     * account-based with PASSWORD.
     */
    GIT(
            EVersionControlSystemType.GIT.getLabel(),
            "images/connectors/git.svg",
            "https://git-scm.com/",
            "Reads files from a Git repository. Local repositories as well as " +
                    "remote repositories using HTTP(S) and SSH are supported."
    ),
    GITHUB("GitHub", "images/connectors/github.svg", "https://github.com/",
            "Reads code from a GitHub project and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    GERRIT("Gerrit", "images/connectors/gerrit.svg", "https://www.gerritcodereview.com/",
            "Reads data from a Gerrit repository and votes on " + "reviews."),
    BITBUCKET(
            "Bitbucket Cloud",
            "images/connectors/bitbucket.svg",
            "https://www.bitbucket.org/",
            "Reads data from a Bitbucket cloud repository and annotates pull "
                    + "requests. Installing Melnevo's Bitbucket App is a prerequisite for this connector.",
            true,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN
    ),
    BITBUCKET_SERVER(
            "Bitbucket Data Center (On-Premise)",
            "images/connectors/bitbucket.svg",
            "https://www.atlassian.com/software/bitbucket/enterprise/data-center",
            "Reads data from a Bitbucket Data Center (on-premise) repository and "
                    + "annotates pull requests.",
            true,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN
    ),
    GITLAB("GitLab", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
            "Reads data from a GitLab repository and annotates merge requests.", true, EPasswordType.ACCESS_TOKEN),
    /**
     * Like GIT, its readable name is the label of EVersionControlSystemType.SVN, and it gets the
     * account-based PASSWORD defaults.
     */
    SVN(EVersionControlSystemType.SVN.getLabel(), "images/connectors/svn.svg", "https://subversion.apache.org/",
            "Reads files from a Subversion (SVN) repository. Supports file, HTTP(S), " + "SVN, and SSH+SVN protocols."),
    /**
     * The only constant that uses the full eight-argument constructor, because it is the only one
     * with a long description; it is not account-based, uses PASSWORD and is not beta.
     */
    MULTI_VERSION_FILE_SYSTEM("Multi-Version File System", "images/connectors/file.png", "",
            "Reads commits in a Melnevo-defined format from a directory in the local file system.",
            "Reads files from a directory in the local file system. Folder names must be numeric and are interpreted " +
                    "as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).\nThe folder name can specify " +
                    "a branch name, separated by underscore or colon (default is the default branch name).\nThe folder " +
                    "name can specify parent commits, separated by underscore.\n\nThe following example shows two " +
                    "commits on \"master\" and one on \"branch\" that forks from and is merged back in master.\n```\n" +
                    "master_1\nbranch_2_master_1\nmaster_3_branch_2_master_1\n```\nSee the Javadoc of " +
                    "MultiVersionFileSystemCommit for further details.\n\nConsider disabling ***Start revision*** and " +
                    "***branch-specific start dates***.\n", false, EPasswordType.PASSWORD, false),
    /**
     * Four-argument form, so it is account-based with PASSWORD. Together with S3 it forms the
     * artifact-store pair that the switches below treat alike.
     */
    ARTIFACTORY("Artifactory", "images/connectors/artifactory.png", "https://www.jfrog.com/artifactory/",
            "Reads code and external reports in zip, tar.gz, and tar.bz2 archives from an Artifactory repository."),
    /**
     * Account-based, with a secret key as its password type.
     */
    S3("S3", "images/connectors/s3.png", "https://aws.amazon.com/s3/",
            "Reads code and external reports in zip, tar.gz, and tar.bz2 archives from an S3 bucket.", true, EPasswordType.SECRET_KEY),
    AZURE_DEVOPS_GIT("Azure DevOps Git", "images/connectors/azure_devops.png",
            "https://azure.microsoft.com/en-us/services/devops/",
            "Reads Git repository data from Azure DevOps Services or Azure DevOps Server and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN
    ),
    SCM_MANAGER("SCM-Manager", "images/connectors/scm_manager.png", "https://www.scm-manager.org/",
            "Reads Git repository data from SCM-Manager and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN
    ),
    ABAP_GIT("ABAP", "images/connectors/sap.svg", "https://www.sap.com/",
            "Reads ABAP code, Code Inspector findings, and coverage data from a configured SAP connection."),
    /**
     * Four-argument form with the account-based PASSWORD defaults; isGitBased counts it as
     * Git-based.
     */
    ARTIFICIAL_MERGE_REQUEST(
            "Artificial Merge Request Connector",
            "images/connectors/git.svg",
            "https://vendor.example/",
            "For testing: Reads files from a Git repository and creates artificial merge requests targeting the " +
                    "default branch for each branch given via the option \"Branches for artificial merge requests\". " +
                    "Local repositories as well as remote repositories using HTTP(S) and SSH are supported."
    ),
    GITEA("Gitea", "images/connectors/gitea.svg", "https://about.gitea.com/",
            "Reads data from a Gitea repository and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN);

    /**
     * Serves as the key of REPOSITORY_CONNECTOR_BY_READABLE_NAME, so it must be unique across
     * constants or one connector becomes unreachable by name.
     */
    @JsonProperty
    private final String readableName;
    @JsonProperty
    private final String logoUrl;
    @JsonProperty
    private final String websiteUrl;
    @JsonProperty
    private final String description;
    /**
     * Null for every constant except MULTI_VERSION_FILE_SYSTEM, because every shorter constructor
     * passes null.
     */
    @JsonProperty
    public final @Nullable String longDescription;
    /**
     * Set to true by the four-argument constructor; only constants that pass false explicitly,
     * such as FILE_SYSTEM, differ.
     */
    @JsonProperty
    private final boolean accountBased;
    /**
     * Defaults to PASSWORD through the five-argument constructor when a constant does not name
     * one.
     */
    @JsonProperty
    private final EPasswordType passwordType;
    /**
     * False for every current constant, since each constant that omits it goes through the
     * six-argument constructor, which passes false, and MULTI_VERSION_FILE_SYSTEM passes false
     * itself.
     */
    @JsonProperty
    private final boolean isBeta;

    /**
     * Maps each readable name to its constant. It is filled once in the static block and not
     * changed afterwards in this enum.
     */
    private static final Map<String, ERepositoryConnector> REPOSITORY_CONNECTOR_BY_READABLE_NAME;

    static {
        // Enum constants are constructed before this block runs, so values() is complete here. The
        // map is sized for all constants up front, so filling it triggers no resize.
        REPOSITORY_CONNECTOR_BY_READABLE_NAME = HashMap.newHashMap(values().length);
        for (ERepositoryConnector repositoryConnector : values()) {
            // put silently overwrites on a duplicate name, so the later constant in declaration
            // order would win without any error.
            REPOSITORY_CONNECTOR_BY_READABLE_NAME.put(repositoryConnector.getReadableName(), repositoryConnector);
        }
    }

    /**
     * Holds the constants for which isIgnoredByPreCommit3 returns true, currently ARTIFACTORY and
     * S3. It is initialized after the static block, in textual order, when all constants already
     * exist.
     */
    private static final Set<ERepositoryConnector> IGNORED_BY_PRE_COMMIT_3 =
            Arrays.stream(ERepositoryConnector.values()).filter(ERepositoryConnector::isIgnoredByPreCommit3).collect(Collectors.toSet());

    /**
     * Returns true if this connector type is going to be ignored by the PreCommit 3 implementation in Melnevo.
     */
    public boolean isIgnoredByPreCommit3() {
        // A switch expression with no default: the compiler rejects it if a new constant is not
        // listed, which forces an explicit decision for every connector.
        return switch (this) {
            case ARTIFICIAL_MERGE_REQUEST, TFS, FILE_SYSTEM, GIT, GITHUB, GERRIT, BITBUCKET, BITBUCKET_SERVER, GITLAB, SVN,
                 MULTI_VERSION_FILE_SYSTEM, AZURE_DEVOPS_GIT, SCM_MANAGER, ABAP_GIT, GITEA -> false;
            case ARTIFACTORY, S3 -> true;
        };
    }

    /**
     * The full constructor that every shorter one eventually delegates to; only through it can
     * longDescription be non-null.
     */
    ERepositoryConnector(@JsonProperty String readableName, @JsonProperty String logoUrl,
            @JsonProperty String websiteUrl, @JsonProperty String description, @JsonProperty @Nullable String longDescription,
                         @JsonProperty boolean accountBased, @JsonProperty EPasswordType passwordType,
                         @JsonProperty boolean isBeta) {
        this.readableName = readableName;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
        this.description = description;
        this.longDescription = longDescription;
        this.accountBased = accountBased;
        this.passwordType = passwordType;
        this.isBeta = isBeta;
    }

    /**
     * Leaves isBeta false.
     */
    ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
                         boolean accountBased, EPasswordType passwordType) {
        this(readableName, logoUrl, websiteUrl, description, accountBased, passwordType, false);
    }

    /**
     * Passes null as longDescription.
     */
    ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
                         boolean accountBased, EPasswordType passwordType, boolean isBeta) {
        this(readableName, logoUrl, websiteUrl, description, null, accountBased, passwordType,
                isBeta);
    }

    /**
     * Defaults passwordType to PASSWORD.
     */
    ERepositoryConnector(
            String readableName,
            String logoUrl,
            String websiteUrl,
            String description,
            boolean accountBased
    ) {
        this(readableName, logoUrl, websiteUrl, description, accountBased, EPasswordType.PASSWORD);
    }

    /**
     * Defaults accountBased to true, which then flows to PASSWORD, not beta, and no long
     * description; for example, GERRIT ends up account-based with PASSWORD.
     */
    ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description) {
        this(readableName, logoUrl, websiteUrl, description, true);
    }

    @Override
    public String getReadableName() {
        return readableName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public @Nullable String getLongDescription() {
        return longDescription;
    }

    @Override
    public EPasswordType getPasswordType() {
        return passwordType;
    }

    /**
     * Autoboxes the primitive field to match the Boolean return type.
     */
    @Override
    public Boolean isBeta() {
        return isBeta;
    }

    /**
     * Finds a repository connector using the given readable name
     */
    public static Optional<ERepositoryConnector> findByReadableName(String readableName) {
        // Exact, case-sensitive lookup. An unknown name yields an empty Optional, and so does
        // null, because HashMap.get accepts a null key and finds nothing.
        return Optional.ofNullable(REPOSITORY_CONNECTOR_BY_READABLE_NAME.get(readableName));
    }

    /**
     * Returns all readable names of all repository connectors.
     */
    public static UnmodifiableSet<String> getReadableNames() {
        // Wraps the key set of the HashMap, so iteration order is unspecified.
        return CollectionUtils.asUnmodifiable(REPOSITORY_CONNECTOR_BY_READABLE_NAME.keySet());
    }

    /**
     * Returns true if this connector reads from a Git-based repository.
     */
    public boolean isGitBased() {
        // Also exhaustive. ABAP_GIT, GERRIT and ARTIFICIAL_MERGE_REQUEST count as Git-based, while
        // TFS and both file-system connectors do not.
        return switch (this) {
            case GIT, GITLAB, ABAP_GIT, GITHUB, BITBUCKET, AZURE_DEVOPS_GIT, BITBUCKET_SERVER, GERRIT, SCM_MANAGER, GITEA, ARTIFICIAL_MERGE_REQUEST -> true;
            case TFS, FILE_SYSTEM, SVN, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, S3 -> false;
        };
    }

    /**
     * Returns true if this connector reads from an artifact store (Artifactory or S3), false otherwise.
     */
    public boolean isArtifactStoreConnector() {
        // Only ARTIFACTORY and S3 return true, the same pair that isIgnoredByPreCommit3 marks.
        // Like the other switches, adding a constant requires listing it here.
        return switch (this) {
            case TFS, FILE_SYSTEM, GIT, GITHUB, GERRIT, BITBUCKET, BITBUCKET_SERVER, GITLAB, SVN, MULTI_VERSION_FILE_SYSTEM, AZURE_DEVOPS_GIT, SCM_MANAGER, ABAP_GIT, GITEA, ARTIFICIAL_MERGE_REQUEST -> false;
            case ARTIFACTORY, S3 -> true;
        };
    }

}
