package com.melnevo.index.gitbridge.abap;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class that models information collected about a commit in SAP. The
 * transport request, task and description are optional and may be null.
 */
public class CommitInfo {

	private final String userName;
	private final String transportRequestId;
	private final String transportTaskId;
	private final String transportDescription;

	/**
	 * Constructor for a CommitInfo with transport request.
	 */
	public CommitInfo(String userName, String transportRequestId, String transportDescription) throws IllegalArgumentException {
		this.userName = userName;
		this.transportRequestId = transportRequestId;
		this.transportTaskId = null;
		this.transportDescription = transportDescription;
	}

	/**
	 * Constructor for a CommitInfo with transport request, task and description.
	 */
	public CommitInfo(String userName, String transportRequestId, String transportTaskId, String transportDescription) throws IllegalArgumentException {
		this.userName = userName;
		this.transportRequestId = transportRequestId;
		this.transportTaskId = transportTaskId;
		this.transportDescription = transportDescription;
	}

	/**
	 * Constructor for a CommitInfo without transport request, i.e., with only a user name.
	 */
	public CommitInfo(String userName) throws IllegalArgumentException {
		this.userName = userName;
		this.transportRequestId = null;
		this.transportTaskId = null;
		this.transportDescription = null;
	}

	/**
	 * @return the name of the user commits in the ABAP version control system.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return true if a corresponding (modifying) transport request id is present,
	 * otherwise false.
	 */
	public boolean hasTransport() {
		return transportRequestId != null;
	}

	/**
	 * @return the internally used commit message.
	 */
	public String getCommitMessage() {
		if (!hasTransport()) {
			return "Additions/modifications";
		}

		// Without a description the message is just the request id, for example "K900123".
		if (StringUtils.isEmpty(transportDescription)) {
			return transportRequestId;
		}

		StringBuilder commitMessageBuilder = new StringBuilder();
		// Always true here because hasTransport was checked above.
		if (transportRequestId != null) {
			commitMessageBuilder.append("Request ").append(transportRequestId);
		}

		if (transportTaskId != null) {
			if (transportRequestId != null) {
				commitMessageBuilder.append(" ");
			}
			commitMessageBuilder.append("Task ").append(transportTaskId);
		}
		// Example: request "A1", task "T2", description "Fix" gives "Request A1 Task T2: Fix".
		commitMessageBuilder.append(": ").append(transportDescription);

		return commitMessageBuilder.toString();
	}

	/**
	 * @return The first three characters of the transport Id or an empty result
	 * 		if no transport Id is available
	 */
	public Optional<String> getSapSourceSystem() {
		if (transportRequestId != null) {
			// Example: request id "DEVK900123" gives source system "DEV".
			return Optional.of(StringUtils.getFirstCharacters(transportRequestId, 3));
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return transportRequestId + " " + transportTaskId + "[" + userName + "]";
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects hash equally.
		return Objects.hash(transportRequestId, transportTaskId, userName, transportDescription);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CommitInfo other = (CommitInfo) obj;
		return Objects.equals(userName, other.userName) &&
				Objects.equals(transportRequestId, other.transportRequestId) &&
				Objects.equals(transportTaskId, other.transportTaskId) &&
				Objects.equals(transportDescription, other.transportDescription);
	}

}
