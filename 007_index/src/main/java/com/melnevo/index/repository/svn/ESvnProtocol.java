package com.melnevo.index.repository.svn;

/**
 * Valid protocols in svn URLs.
 */
public enum ESvnProtocol {

	/**
	 * Subversion.
	 */
	SVN("svn"),

	/**
	 * Subversion with SSH.
	 */
	SVN_SSH("svn+ssh"),

	/**
	 * Plain HTTP.
	 */
	HTTP("http"),

	/**
	 * Secure HTTP.
	 */
	HTTPS("https"),

	/**
	 * Local subversion.
	 */
	FILE("file");

	/** The protocol. */
	private final String protocol;

	/** Constructor. */
	ESvnProtocol(String protocol) {
		// The value is the scheme exactly as written before "://" in the URL, e.g. "svn+ssh".
		this.protocol = protocol;
	}

	/** Returns the protocol used in the URL. */
	public String getProtocol() {
		return protocol;
	}
}
