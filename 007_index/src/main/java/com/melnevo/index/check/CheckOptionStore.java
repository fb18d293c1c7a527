package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckInstance;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Stores check options without bound to a specific code scope. */
@IndexValueClass
public class CheckOptionStore implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TwoDimHashMap<String, String, Object> entries = new TwoDimHashMap<>();

	/**
	 * Stores the value for the given check identifier and option name.
	 * The given type must be the same type of the check option to set.
	 */
	public <T> void putValue(String checkIdentifier, String optionName, Object value, Class<T> type) {
		// A null value is ignored rather than clearing a stored entry.
		if (value == null) {
			return;
		}
		// Fails with an assertion when the value does not match the declared type.
		T castedValue = CCSMAssert.checkedCast(value, type);
		entries.putValue(checkIdentifier, optionName, castedValue);
	}

	/** Serializes this store via {@link StorageUtils#serialize(Serializable)}. */
	public String serializeToBase64String() {
		// Serialization failures are turned into AssertionError, so callers get no checked
		// exception.
		try {
			return Base64.encodeBase64String(StorageUtils.serialize(this));
		} catch (StorageException e) {
			throw new AssertionError("Serializing to string failed: " + e.getMessage(), e);
		}
	}

	/** Deserializes a given string via {@link StorageUtils#deserialize(byte[])}. */
	public static CheckOptionStore deserializeFromBase64String(String base64String) {
		byte[] serialized = Base64.decodeBase64(base64String);
		try {
			return (CheckOptionStore) StorageUtils.deserialize(serialized);
		} catch (StorageException e) {
			throw new AssertionError("Deserializing from string failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Applies the option values stored for the check of the given {@link CheckInstance} to it.
	 * Options without a stored value are left unchanged.
	 */
	public void applyCheckOptions(CheckInstance check) {
		// Checks without options are skipped entirely, even if entries exist for their identifier.
		if (check.getCheckInfo().getOptions().isEmpty()) {
			return;
		}
		Map<String, Object> checkOptions =
				entries.getSecondMap(check.getCheckInfo().getIdentifier());
		// Null when nothing was stored for this check; the check then keeps its defaults.
		if (checkOptions != null) {
			checkOptions.forEach(check::setOption);
		}
	}

}
