package com.melnevo.core.accounts;

import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESystemType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An account with password that is used by external components to fetch data from Melnevo.
 */
@SuppressWarnings("filesystem-path-parameter")
@IndexValueClass(containedInBackup = true)
public class ExternalAccount implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** The name of the account. */
	public final String accountName;

	/** The uri of the server which can be used by the corresponding component. */
	public final String uri;

	/** The username which can be used by the corresponding component. */
	public final String username;

	/** The password which can be used by the corresponding component. */
	public final String password;

	/** The date of the last change to this object. */
	private long lastChangeTimestamp = 0;

	/** The user that performed the last change on this object. */
	private String lastChangeUser = null;

	/** The info about the type of the connector. */
	public final ConnectorTypeInfo connectorTypeInfo;

	/** Creates a new account with all given parameters. */
	public ExternalAccount(String accountName, String uri, String username, String password,
						   ConnectorTypeInfo connectorTypeInfo) {
		// Only the name and URI must be non-empty; username and password may be empty strings but
		// not null, which the two- and path-based constructors rely on when passing "".
		CCSMAssert.isNotEmpty(accountName, "Account name can't be empty.");
		CCSMAssert.isNotEmpty(uri, "URI can't be empty.");
		CCSMAssert.isNotNull(username, "Username can't be null.");
		CCSMAssert.isNotNull(password, "Password can't be null.");
		CCSMAssert.isNotNull(connectorTypeInfo, "System type can't be null.");
		// The name is trimmed because it is the key in ExternalAccountIndex, so " a " and "a"
		// address the same entry; the emptiness check runs before trimming, so an all-blank name
		// passes and is stored as "".
		this.accountName = accountName.trim();
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** Creates a new account with all given parameters. */
	public ExternalAccount(String accountName, String uri, String username, String password) {
		// Accounts created without type info get the default SYSTEM_TYPE / MULTIPLE_SYSTEMS
		// pairing.
		this(accountName, uri, username, password, new ConnectorTypeInfo());
	}

	/** Creates a new account with the given name and uri and empty username and password. */
	public ExternalAccount(String accountName, String uri) {
		this(accountName, uri, "", "");
	}

	/** Creates a new account with a file URI as uri pointing to the given path and empty username and password. */
	public ExternalAccount(String accountName, Path path) {
		// The path is stored as its file URI string, so later readers see a "file:" URI rather
		// than a plain path.
		this(accountName, path.toUri().toString(), "", "");
	}

	/** Sets the data of the last change. */
	public void setLastChangeInformation(String username, long timestamp) {
		// Neither value takes part in equals or hashCode, so changing them does not make two
		// otherwise equal accounts differ.
		lastChangeUser = username;
		lastChangeTimestamp = timestamp;
	}

	/** Returns the timestamp of the last change to this object. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Returns the user that performed the last change to this object. */
	@Nullable
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/**
	 * Compares the credentials and the connector type but not the last-change data, so a re-saved
	 * account with a new timestamp is still equal to the old one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalAccount that = (ExternalAccount) o;
		return Objects
				.equals(accountName, that.accountName)
				&& Objects.equals(uri, that.uri)
				&& Objects.equals(username, that.username)
				&& Objects.equals(password, that.password)
				&& Objects.equals(connectorTypeInfo, that.connectorTypeInfo);
	}

	/**
	 * Uses the same fields as equals so equal accounts hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(accountName, uri, username, password, connectorTypeInfo);
	}

	/**
	 * Contains the info about the type of the connector, that allows distinguishing between different kinds of
	 * connectors.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class ConnectorTypeInfo implements Serializable {

		/** The serial version UID. */
		private static final long serialVersionUID = 1;

		/** The {@link EConnectorType} that the connector this account is linked to has an equivalent for. */
		public final EConnectorType connectorType;

		/** The {@link IConnectorEnum} specifying the system type the connector this account is linked to connects to. */
		public final IConnectorEnum<?> connectorEnum;

		/** Creates a new connector type info with the given connector type and connector enum. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			CCSMAssert.isNotNull(connectorType, "Connector type can't be null.");
			CCSMAssert.isNotNull(connectorEnum, "Connector enum can't be null.");
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** Creates a new connector type info with the default system type. */
		public ConnectorTypeInfo() {
			// Default pairing used by the four-argument constructor of ExternalAccount.
			this.connectorType = EConnectorType.SYSTEM_TYPE;
			this.connectorEnum = ESystemType.MULTIPLE_SYSTEMS;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ConnectorTypeInfo that = (ConnectorTypeInfo) o;
			// The connector type is an enum and can be compared by identity; the connector enum is
			// only known as an interface, so Objects.equals is used.
			return connectorType == that.connectorType
				&& Objects.equals(connectorEnum, that.connectorEnum);
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectorType, connectorEnum);
		}
	}
}
