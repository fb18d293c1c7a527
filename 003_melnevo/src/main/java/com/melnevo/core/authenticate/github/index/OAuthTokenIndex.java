/*
 * Keeps one serialized GitHub OAuth token per username in an encrypted, backed-up store. Each
 * token sits under the username with a fixed suffix appended. Storing a token overwrites any
 * earlier token for that user, and reading one deserializes the stored bytes into an Optional.
 */
package com.melnevo.core.authenticate.github.index;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index to map usernames to their GitHub OAuth tokens.
 */
@Index(name = OAuthTokenIndex.NAME, options = {EStorageOption.BACKUP, EStorageOption.ENCRYPTED}, valueClasses = {
        OAuthTokenIndex.OAuthToken.class})
public class OAuthTokenIndex extends IndexBase implements IGlobalIndex {
    /** Name of the index. */
    public static final String NAME = "oauth-tokens";

    // The suffix namespaces the keys, so the user "alice" is stored under
    // "alice:github-oauth-token".
    private static final String GITHUB_USER_KEY_SUFFIX = ":github-oauth-token";

    public OAuthTokenIndex(IStore store) {
        super(store);
    }

    public Optional<OAuthToken> getUserOAuthToken(String username) throws StorageException {
        // Optional.ofNullable returns an empty result whenever deserialization yields null.
        return Optional.ofNullable(((OAuthToken) StorageUtils.deserialize(store.getWithString(getGitHubKey(username)))));
    }

    public void storeUserOAuthToken(String username, OAuthToken token) throws StorageException {
        store.putWithString(getGitHubKey(username), StorageUtils.serialize(token));
    }

    // The argument gets the same suffix as in storeUserOAuthToken, so it must be the username the
    // token was stored under.
    public void removeToken(String tokenName) throws StorageException {
        store.removeWithString(getGitHubKey(tokenName));
    }

    private static String getGitHubKey(String username) {
        return username + GITHUB_USER_KEY_SUFFIX;
    }

    // A fixed serialVersionUID keeps bytes written earlier readable as long as the class stays
    // serialization-compatible.
    @IndexValueClass(containedInBackup = true)
    public static class OAuthToken implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String username;

        private final String token;

        public OAuthToken(String username, String token) {
            this.username = username;
            this.token = token;
        }

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }
    }
}
