package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface for options that constitute a single sign-on authentication
 * extension point.
 */
@IndexValueClass(containedInBackup = true)

public interface ISsoAuthenticatorOption extends IOption {

    /** Placeholder that must be replaced with the return path (our target). */
    String TARGET_PLACEHOLDER = "#TARGET#";

    /**
     * The link that must be followed to log in. State values that tie the response of the identity provider to the
     * session with the given token are stored in the given index.
     */
    Optional<String> buildRedirectionLink(URI baseUri, @Nullable String target, String sessionToken,
            OAuthStateIndex oAuthStateIndex) throws StorageException;

    /**
     * Name shown for this sign-on option.
     */
    String getDisplayName();

    /**
     * Identifies which server option backs this authenticator.
     */
    ESsoAuthenticatorType getAuthenticatorType();
}
