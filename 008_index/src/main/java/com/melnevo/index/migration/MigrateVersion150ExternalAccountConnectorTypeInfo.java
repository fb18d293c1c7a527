package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESystemType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds the connector type info to all existing external accounts that do not have one yet.
 */
@ThreadSafe
public class MigrateVersion150ExternalAccountConnectorTypeInfo extends SerializedValueMigratorBase {

	private static final String EXTERNAL_CREDENTIALS_CLASS = "com.melnevo.core.accounts.ExternalCredentials";
	private static final String CONNECTOR_TYPE_INFO_CLASS =
			EXTERNAL_CREDENTIALS_CLASS + "$ConnectorTypeInfo";
	private static final String E_CONNECTOR_TYPE_CLASS = EConnectorType.class.getName();
	private static final String E_SYSTEM_TYPE_CLASS = ESystemType.class.getName();
	private static final String I_CONNECTOR_ENUM_CLASS = IConnectorEnum.class.getName();

	public MigrateVersion150ExternalAccountConnectorTypeInfo() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "external-credentials";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V150;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// A store without any serialized ExternalCredentials has nothing to migrate.
		SerializedClass externalCredentialsClass = entityPool.findClass(EXTERNAL_CREDENTIALS_CLASS);
		if (externalCredentialsClass == null) {
			return;
		}
		for (SerializedObject account : SerializedEntityUtils.findInstancesOf(externalCredentialsClass, entityPool)) {
			Object connectorTypeInfoFieldValue = account.getFieldValue("connectorTypeInfo");
			// If the field has a non-null value, then it is already migrated, so we can skip this account.
			// If not, the value will be an int handle 0 (signaling that the value is null), or it won't be present at all.
			// In the latter case we just use setFieldValue and it will be added automatically, in the former case it gets overwritten.
			if (connectorTypeInfoFieldValue != null && !connectorTypeInfoFieldValue.equals(0)) {
				continue;
			}

			// Add a new handle of a ConnectorTypeInfo object containing default values (i.e. for SYSTEM_TYPE connector type)
			int defaultHandle = createDefaultConnectorTypeInfo(entityPool);
			account.setFieldValue("connectorTypeInfo", defaultHandle);
		}
	}

	/**
	 * Creates a new {@link SerializedObject} of type {@code ConnectorTypeInfo} and returns its handle. This default
	 * ConnectorTypeInfo has the {@link EConnectorType#SYSTEM_TYPE} and {@link ESystemType#MULTIPLE_SYSTEMS} connector
	 * information.
	 */
	private static int createDefaultConnectorTypeInfo(SerializedEntityPool entityPool) throws IOException {
		int connectorTypeHandle = createEnumLiteral(entityPool, E_CONNECTOR_TYPE_CLASS,
				EConnectorType.SYSTEM_TYPE);

		// The connectorEnum field is declared with the interface type, but the stored literal
		// comes from the system type enum.
		int connectorEnumHandle = createEnumLiteral(entityPool, E_SYSTEM_TYPE_CLASS,
				ESystemType.MULTIPLE_SYSTEMS);

		// The class is reused if present; otherwise it is declared with exactly these two object
		// fields in this order.
		SerializedClass connectorTypeInfoClass =
				entityPool.getOrCreateClass(CONNECTOR_TYPE_INFO_CLASS, new SerializedFieldBase[] {
						new SerializedObjectField("connectorType",
								SerializedObjectField.createJvmNotationFromPlainClassName(E_CONNECTOR_TYPE_CLASS)),
						new SerializedObjectField("connectorEnum",
								SerializedObjectField.createJvmNotationFromPlainClassName(I_CONNECTOR_ENUM_CLASS)) });

		SerializedObject connectorTypeInfo = new SerializedObject(connectorTypeInfoClass.getHandle(),
				List.of(new SerializedClassValues(2)), entityPool);
		connectorTypeInfo.setFieldValue("connectorType", connectorTypeHandle);
		connectorTypeInfo.setFieldValue("connectorEnum", connectorEnumHandle);
		return connectorTypeInfo.getHandle();
	}

	/**
	 * Converts an enum literal to a {@link SerializedEnumLiteral} and returns its handle.
	 * <p>
	 * If the enum class cannot be found in the entity pool, a simple enum class is created and added to the entity pool.
	 */
	private static <E extends Enum<E>> int createEnumLiteral(SerializedEntityPool entityPool, String enumClassName,
															 E value) {
		SerializedClass enumClass = entityPool.findClass(enumClassName);
		// Enum handle for yet unknown enum class?
		if (enumClass == null) {
			// Add the missing enum class
			enumClass = SerializedClass.createSimpleEnum(entityPool, enumClassName);
		}
		// The literal is created from the Java enum value, so a renamed constant would change what
		// is written.
		return SerializedEnumLiteral.createLiteral(entityPool, enumClass.getHandle(), value);
	}
}
