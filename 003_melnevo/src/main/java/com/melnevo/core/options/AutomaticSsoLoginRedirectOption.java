/*
 * Stores one server-wide flag that makes the login page redirect to single sign-on, registered by
 * the Option annotation under the AUTH category. The static reader fetches the stored option from
 * a ServerOptionIndex through the shared ServerOptionRegistry singleton and returns only its flag.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The Option annotation registers this class under OPTION_ID, which the static reader also passes
 * to the registry, so both must keep naming the same option.
 */
@ExportToTypeScript
@Option(id = AutomaticSsoLoginRedirectOption.OPTION_ID, name = AutomaticSsoLoginRedirectOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.AUTH, orderingHint = 50)
@IndexValueClass(containedInBackup = true)
public class AutomaticSsoLoginRedirectOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Option id for the automatic SSO login redirect option. */
    public static final String OPTION_ID = "ts.sso-login-redirect";

    /** Option name for the automatic SSO login redirect option. */
    public static final String OPTION_NAME = "Single sign-on (SSO)";

    /**
     * When true, the login page transparently redirects to SSO when the user isn't logged in yet (if exactly one SSO
     * option is available).
     */
    @JsonProperty
    @OptionFieldDescription(name = "Enable Automatic Login Page Redirection", description = "Redirect automatically to the SSO login page when the user is not logged in, instead of displaying the custom login page of Melnevo. This option works only if exactly one SSO connection is set in the Authentication settings. The redirection is not triggered when the login page is opened explicitly.")
    public boolean enabled = false;

    /**
     * A boolean field cannot hold a malformed value, so nothing is checked here.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // Null means the option is accepted; the other options' validate methods return an error
        // string instead.
        return null;
    }

    /**
     * Takes an index the caller has already opened, unlike readers in sibling options that open it
     * from a GlobalStorageSystem.
     */
    public static boolean isAutomaticSsoLoginRedirectEnabled(ServerOptionIndex serverOptionIndex)
            throws StorageException {
        // Looks up the option by OPTION_ID and reads its enabled field, which is false on a newly
        // constructed instance.
        return ServerOptionRegistry.getInstance()
                .getServerOption(OPTION_ID, AutomaticSsoLoginRedirectOption.class, serverOptionIndex).enabled;
    }
}
