package com.melnevo.core.accounts;

import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESystemType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents an account on an external system. */
@IndexValueClass(containedInBackup = true)
public class ExternalCredentials implements Serializable {

	/**
	 * Instances are stored in a backup-contained index, so changing the serialized form requires
	 * changing this value.
	 */
	private static final long serialVersionUID = 1;

	/** Data class for connector type related information. */
	@IndexValueClass(containedInBackup = true)
	public static class ConnectorTypeInfo implements Serializable {

		/**
		 * Serialized with the enclosing credentials, so its form must stay compatible with stored
		 * data.
		 */
		private static final long serialVersionUID = 1;

		/** The connector type (system type or version control type) the credentials are used for. */
		public final EConnectorType connectorType;

		/** The connector enum. */
		public final IConnectorEnum<?> connectorEnum;

		/**
		 * Create a new instance of {@link ConnectorTypeInfo}.
		 * 
		 * @throws AssertionError
		 *             if a parameter is {@code null}.
		 */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			CCSMAssert.isNotNull(connectorType, "Connector type can't be null.");
			CCSMAssert.isNotNull(connectorEnum, "Connector enum can't be null.");
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** Creates an instance with a valid default. */
		public ConnectorTypeInfo() {
			// Used by constructors that take no type information; pairs the system type kind with
			// the multiple-systems enum.
			connectorType = EConnectorType.SYSTEM_TYPE;
			connectorEnum = ESystemType.MULTIPLE_SYSTEMS;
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
			// Enum constants compare by identity; the connector enum goes through equals because
			// it is only known as an interface.
			return connectorType == that.connectorType && Objects.equals(connectorEnum, that.connectorEnum);
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectorType, connectorEnum);
		}
	}

	/** The name of the account. */
	public final String credentialsName;

	/** The uri of the account. */
	public final String uri;

	/** The username of the account. */
	public final String username;

	/** The password of the account. */
	public final String password;

	/**
	 * Zero means no change information has been set; not part of equals or hashCode.
	 */
	private long lastChangeTimestamp = 0;

	/**
	 * Stays null until change information is set; excluded from equals and hashCode like the
	 * timestamp.
	 */
	private @Nullable String lastChangeUser = null;

	/** The type information. */
	public final ConnectorTypeInfo connectorTypeInfo;

	/**
	 * Creates a new {@link ExternalCredentials} with empty username and password and the specified name and URI.
	 */
	public ExternalCredentials(String credentialsName, String uri) {
		// Delegates with empty strings, which the full constructor accepts since it only rejects
		// null for these.
		this(credentialsName, uri, "", "");
	}

	/**
	 * Creates a new {@link ExternalCredentials} with the specified name, URI, username and password.
	 */
	public ExternalCredentials(String credentialsName, String uri, String username, String password) {
		// Delegates with the default connector type info.
		this(credentialsName, uri, username, password, new ConnectorTypeInfo());
	}

	/**
	 * Creates a new {@link ExternalCredentials} with the specified name, URI, username, password and connector type
	 * information. Throws an assertion error if any parameter is equal to {@code null}.
	 */
	public ExternalCredentials(String credentialsName, String uri, String username, String password,
			ConnectorTypeInfo connectorTypeInfo) {
		CCSMAssert.isNotEmpty(credentialsName, "Account name can't be empty.");
		CCSMAssert.isNotEmpty(uri, "URI can't be empty.");
		// Username and password may be empty, only null is rejected.
		CCSMAssert.isNotNull(username, "Username can't be null.");
		CCSMAssert.isNotNull(password, "Password can't be null.");
		CCSMAssert.isNotNull(connectorTypeInfo, "System type can't be null.");
		// Only the name is trimmed; the index uses it as the key, so names differing only in
		// surrounding whitespace map to the same entry.
		this.credentialsName = credentialsName.trim();
		// The URI is kept as given, so trailing spaces make it differ in equals.
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** Sets last change information. */
	public void setLastChangeInformation(String username, long timestamp) {
		// The timestamp unit is whatever callers pass; nothing here converts it.
		lastChangeUser = username;
		lastChangeTimestamp = timestamp;
	}

	/** Returns last change timestamp. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Returns last change user. */
	public @Nullable String getLastChangeUser() {
		return lastChangeUser;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalCredentials that = (ExternalCredentials) o;
		return Objects.equals(credentialsName, that.credentialsName) && Objects.equals(uri, that.uri)
				&& Objects.equals(username, that.username) && Objects.equals(password, that.password)
				&& Objects.equals(connectorTypeInfo, that.connectorTypeInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(credentialsName, uri, username, password, connectorTypeInfo);
	}
}
