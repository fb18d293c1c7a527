package com.melnevo.index.repository.git;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;

/**
 * The SSH session factory (Apache MINA sshd, through JGit) of a git command whose credentials hold an SSH private
 * key: the sessions authenticate with that key, unlocked with the key's passphrase if it has one.
 */
public class ApacheMinaSshSessionFactory extends SshdSessionFactory {

	/** The location of the repository, for which the passphrase of the key is looked up. */
	private final URI location;

	/** The credentials with the private key. */
	private final MelnevoGitCredentialsProvider credentialsProvider;

	/** Constructor. */
	public ApacheMinaSshSessionFactory(URI location, MelnevoGitCredentialsProvider credentialsProvider) {
		this.location = location;
		this.credentialsProvider = credentialsProvider;
	}

	/** The key pairs of the configured private key, instead of the keys of the user's SSH directory. */
	@Override
	protected Iterable<KeyPair> getDefaultKeys(File sshDir) {
		String privateKey = credentialsProvider.getSshPrivateKey();
		String passphrase = credentialsProvider.getSshPrivateKeyPassword(location);
		try {
			return SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("configured SSH private key"),
					new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)),
					passphrase == null ? null : FilePasswordProvider.of(passphrase));
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read the configured SSH private key", e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not decode the configured SSH private key", e);
		}
	}
}
