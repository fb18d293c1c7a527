package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

/**
 * How the fetching of GitHub pull request data may use the
 * {@link com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex}: whether data is read from the
 * webhook payloads stored there and whether data fetched from the API is written into it.
 */
public enum EPayloadIndexAccessMode {

	/** The payload index is neither read nor written; all data comes from the API. */
	DISABLED(false, false),

	/** Data is read from the payload index and data fetched from the API is written into it. */
	READ_WRITE(true, true);

	/** Whether the payload index may be read. */
	private final boolean readAccess;

	/** Whether the payload index may be written. */
	private final boolean writeAccess;

	EPayloadIndexAccessMode(boolean readAccess, boolean writeAccess) {
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
	}

	/** Returns whether data may be read from the payload index in this mode. */
	public boolean hasReadAccess() {
		return readAccess;
	}

	/** Returns whether data may be written into the payload index in this mode. */
	public boolean hasWriteAccess() {
		return writeAccess;
	}
}
