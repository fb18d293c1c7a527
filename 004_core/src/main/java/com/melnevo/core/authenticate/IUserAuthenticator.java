package com.melnevo.core.authenticate;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Authentication interface that takes an authenticator for the users. The
 * authenticator is stored in the store and just passed through by the index.
 */
@IndexSubclasses
public interface IUserAuthenticator {

    /** Separator used in user names. */
    String SEPARATOR = ":";

    /** Returns the identifier of the authenticator. */
    String getAuthenticatorIdentifier();

    /**
     * Check if the authentication succeeded.
     *
     * @param user          The client that requests authentication.
     * @param password      The password the user entered as part of authentication.
     * @param authenticator The authenticator passed along with the requests.
     * @param options       All server options.
     * @return whether the authentication succeeded.
     * @throws StorageException if we can not read data from the store.
     */
    boolean authenticate(User user, byte[] password, String authenticator, ServerOptionIndex options)
            throws StorageException;

    /** Returns whether this authenticator allows users to change their password. */
    boolean allowsPasswordChanges();

    /** Returns whether this authenticator allows users to switch between different authenticators. */
    boolean allowsSwitching();

    /** Generate the new authenticator from the given password. */
    String generateNewAuthenticator(byte[] password);

    /**
     * Get all display names (usernames) in this authenticator for autocompletion.
     *
     * @param options the options defined by the user.
     * @return A list of names in this authenticator for autocompletion.
     */
    List<String> getAllNames(ServerOptionIndex options) throws StorageException;

    /**
     * Get the display name (username) corresponding to this authenticator.
     *
     * @param authenticator the authenticator to get the name for.
     * @return The name to show in the username textbox.
     */
    String getDisplayName(String authenticator);

    /** Whether this authenticator allows interactive login (might be false if the authenticator only provides groups for users) */
    boolean allowsLogin();

    /**
     * Sanitizes an authentication attribute.
     *
     * @param authenticator authentication attribute
     * @return sanitized authentication attribute
     */
    public String sanitizeAuthenticator(String authenticator);

}
