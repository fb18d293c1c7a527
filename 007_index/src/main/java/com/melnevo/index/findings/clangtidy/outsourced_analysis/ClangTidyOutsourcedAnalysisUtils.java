/*
 * Resolves the external credentials for the ClangTidy analysis service in two steps: it reads the
 * configured account name from the server options, then looks that name up through the credentials
 * provider, throwing a StorageException that names the unmet setting if either step yields null.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyExecutionServerCredentialsNameOption;

import org.solmerio.engine.persistence.store.StorageException;

public class ClangTidyOutsourcedAnalysisUtils {

    /**
     * Shared prefix of both error messages; each failure case appends its own instruction to the
     * administrator.
     */
    private static final String BASE_CREDENTIALS_ERROR_MESSAGE = "Outsourcing ClangTidy analyses was enabled, but credentials for the analysis service are not fully configured. ";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ClangTidyOutsourcedAnalysisUtils() {
    }

    public static ExternalCredentials getClangTidyAnalysisServiceCredentials(ServerOptionIndex serverOptions,
                                                                             IExternalCredentialsProvider credentialsProvider) throws StorageException {
        String credentialsName = ClangTidyExecutionServerCredentialsNameOption.getCredentialsName(serverOptions);
        // A null name means the option was never set, so there is nothing to look up.
        if (credentialsName == null) {
            throw new StorageException(BASE_CREDENTIALS_ERROR_MESSAGE + "Please set the '" +
                    "External-account name for the ClangTidy analysis execution server" + "' option in the administrator settings.");
        }

        ExternalCredentials externalCredentials = credentialsProvider.getExternalCredentials(credentialsName);
        // Null here means no external account with the configured name exists.
        if (externalCredentials == null) {
            throw new StorageException(BASE_CREDENTIALS_ERROR_MESSAGE + "Please create an external account with the name '" +
                    credentialsName + "' (configured in the administrator settings).");
        }

        return externalCredentials;
    }
}
