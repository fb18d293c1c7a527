/*
 * Reads issue ids back from the byte layout written by the matching serializer: a 4-byte connector
 * abbreviation, a 4-byte internal id length, the internal id bytes, a 4-byte external id length,
 * then the external id bytes. The base class first collects the abbreviation ids and resolves them
 * to strings, then hands the resulting map to the per-entry decoder.
 */
package com.melnevo.index.utils;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StringAbbreviationDeserializerBase;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Deserializes {@link MelnevoIssueId}s from byte array and resolves their abbreviated connector ids.
 */
public class MelnevoIssueIdDeserializer extends StringAbbreviationDeserializerBase<MelnevoIssueId> {

	/** The basic constructor */
	public MelnevoIssueIdDeserializer(StorageStringAbbreviator stringAbbreviator) {
		super(stringAbbreviator);
	}

	/**
	 * Only the connector id is abbreviated, and its code is the first int of the entry.
	 */
	@Override
	protected Collection<Integer> extractUnAbbreviationIds(byte[] bytes, int offset) {
		int connectorIdAbbreviation = ByteArrayUtils.getIntFromByteArray(bytes, offset);
		return List.of(connectorIdAbbreviation);
	}

	/** Returns the length in bytes of the serialized entry starting at the given offset. */
	public static int getEntryLength(byte[] bytes, int offset) {
		// Reads both length prefixes to skip over the variable-length parts; with a 3-byte
		// internal id and a 5-byte external id the entry is 4+4+3+4+5 = 20 bytes.
		int internalIdLength = ByteArrayUtils.getIntFromByteArray(bytes, offset + Integer.BYTES);
		int externalIdLength = ByteArrayUtils
				.getIntFromByteArray(bytes, offset + Integer.BYTES + Integer.BYTES + internalIdLength);
		return Integer.BYTES + Integer.BYTES + internalIdLength + Integer.BYTES + externalIdLength;
	}

	@Override
	protected MelnevoIssueId deserializeFromByteArrayInternal(byte[] bytes, int offset,
			Map<Integer, String> unAbbreviationMap) {
		int connectorIdAbbreviation = ByteArrayUtils.getIntFromByteArray(bytes, offset);
		// The abbreviation code is resolved through the map prepared by the base class from the
		// codes extracted above.
		String connectorId = unAbbreviationMap.get(connectorIdAbbreviation);
		int internalIdLength = ByteArrayUtils.getIntFromByteArray(bytes, offset + Integer.BYTES);
		// The internal id starts after the connector code and its own length prefix, i.e. 8 bytes
		// into the entry.
		String internalId = StringUtils.bytesToString(bytes, offset + Integer.BYTES + Integer.BYTES, internalIdLength);
		int externalIdLength = ByteArrayUtils
				.getIntFromByteArray(bytes, offset + Integer.BYTES + Integer.BYTES + internalIdLength);
		// The external id starts 4 bytes after the end of the internal id, skipping its length
		// prefix.
		String externalId = StringUtils
				.bytesToString(bytes, offset + Integer.BYTES + Integer.BYTES + internalIdLength + Integer.BYTES,
						externalIdLength);
		return new MelnevoIssueId(internalId, connectorId, externalId);
	}
}
