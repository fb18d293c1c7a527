// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

/** A user name and password. */
public class UsernamePasswordCredentials implements Credentials {

	private final String userName;

	private final String password;

	/** Creates credentials of the given user name and password. */
	public UsernamePasswordCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/** Returns "userName:password". */
	@Override
	public String toString() {
		return userName + ":" + password;
	}

	/** A personal access token, sent as the password of an empty user name. */
	public static class PatCredentials extends UsernamePasswordCredentials {

		/** Creates credentials of the given personal access token. */
		public PatCredentials(String token) {
			super("", token);
		}
	}
}
