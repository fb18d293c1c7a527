package org.solmerio.engine.index.shared;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * The protocols through which a Git repository can be accessed. The constant names are the URI schemes (ignoring
 * case).
 */
public enum EGitProtocol {

	/** A repository in the local file system. */
	FILE("file"),

	/** Plain HTTP. */
	HTTP("http"),

	/** HTTPS. */
	HTTPS("https"),

	/** SSH. */
	SSH("ssh"),

	/** The Git protocol. */
	GIT("git");

	/** The URI scheme. */
	private final String protocol;

	EGitProtocol(String protocol) {
		this.protocol = protocol;
	}

	/** Returns the URI scheme, e.g. {@code https}. */
	public String getProtocol() {
		return protocol;
	}

	/** Returns the prefix of URLs of this protocol, e.g. {@code https://}. */
	public String getUrlPrefix() {
		return protocol + "://";
	}

	/**
	 * Returns the protocol of the given URL, determined by its scheme (the text before the first colon, ignoring
	 * case), or empty if the URL has no known scheme, e.g. for a relative URL or a plain path.
	 */
	public static Optional<EGitProtocol> fromUri(String url) {
		return Arrays.stream(values())
				.filter(gitProtocol -> StringUtils.startsWithIgnoreCase(url, gitProtocol.protocol + ":")).findFirst();
	}

	/** Returns the protocol for the scheme of the given URI, or empty if it has no known scheme. */
	public static Optional<EGitProtocol> fromUri(URI uri) {
		return Arrays.stream(values()).filter(gitProtocol -> gitProtocol.protocol.equalsIgnoreCase(uri.getScheme()))
				.findFirst();
	}
}
