package com.melnevo.core.authenticate;

import com.melnevo.core.option.IOption;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface for options that constitute a single sign-on authentication
 * extension point.
 */
@IndexValueClass(containedInBackup = true)

public interface ISsoAuthenticatorOption extends IOption {

    /** Placeholder that must be replaced with the return path (our target). */
    String TARGET_PLACEHOLDER = "#TARGET#";

    /** The link that must be followed to log in. */
    Optional<String> buildRedirectionLink(URI baseUri, @Nullable String target);

    /**
     * Name shown for this sign-on option.
     */
    String getDisplayName();

    /**
     * Identifies which server option backs this authenticator.
     */
    ESsoAuthenticatorType getAuthenticatorType();
}
