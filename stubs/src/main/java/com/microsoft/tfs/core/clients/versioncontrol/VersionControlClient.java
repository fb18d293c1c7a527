// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;

import java.net.ConnectException;

/**
 * Client of the version control (TFVC) service of a project collection. Every query would reach
 * the server, so each fails with a {@link TECoreException}, as for a server that cannot be reached.
 */
public class VersionControlClient {

	private final TFSTeamProjectCollection connection;

	/** Creates the client for the given project collection. */
	public VersionControlClient(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** Returns the project collection this client belongs to. */
	public TFSTeamProjectCollection getConnection() {
		return connection;
	}

	/** Returns the number of the latest changeset on the server. */
	public int getLatestChangesetID() {
		throw createServerUnreachableException();
	}

	/** Returns the item at the given server or local path in its latest version. */
	public Item getItem(String path) {
		throw createServerUnreachableException();
	}

	/**
	 * Returns the changesets of the given path between versionFrom and versionTo, newest first, at
	 * most maxCount of them.
	 */
	public Changeset[] queryHistory(String serverOrLocalPath, VersionSpec version, int deletionID,
			RecursionType recursion, String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount,
			boolean includeFileDetails, boolean slotMode, boolean includeDownloadInfo, boolean sortAscending) {
		throw createServerUnreachableException();
	}

	/** Returns the items matching the given spec in the given version. */
	public ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType,
			GetItemsOptions options) {
		throw createServerUnreachableException();
	}

	private TECoreException createServerUnreachableException() {
		return new TECoreException("Unable to connect to the Team Foundation Server at " + connection.getBaseURI(),
				new ConnectException("Connection refused: the TFS SDK stand-in connects to no server"));
	}
}
