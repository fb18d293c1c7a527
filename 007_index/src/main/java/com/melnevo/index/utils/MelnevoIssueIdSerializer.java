/*
 * Writes issue ids into the byte layout read by the matching deserializer, replacing each
 * connector id with an integer abbreviation. The base class asks for the strings to abbreviate per
 * id, builds the index map, and passes it to the per-id writer.
 */
package com.melnevo.index.utils;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StringAbbreviationSerializerBase;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serializes {@link MelnevoIssueId}s into byte array, abbreviating their connector ids.
 */
public class MelnevoIssueIdSerializer extends StringAbbreviationSerializerBase<MelnevoIssueId> {

	/** Constructor */
	public MelnevoIssueIdSerializer(StorageStringAbbreviator stringAbbreviator,
			List<MelnevoIssueId> issueIdStream) throws StorageException {
		// The ids are handed to the base class together with the abbreviator that assigns the
		// connector codes.
		super(stringAbbreviator, issueIdStream);
	}

	/**
	 * Only the connector id is abbreviated; a null id contributes no strings.
	 */
	@Override
	public List<String> getStringsToAbbreviate(@Nullable MelnevoIssueId issueId) {
		if (issueId == null) {
			return Collections.emptyList();
		}
		// Internal and external ids are written in full, so only the connector id is listed here.
		return List.of(issueId.getConnectorId());
	}

	@Override
	protected byte @NonNull [] serializeToByteArrayInternal(MelnevoIssueId issueId,
			Map<String, Integer> indexMap) {
		// The length prefixes written below count encoded bytes, not characters, which is what the
		// deserializer uses as its read length.
		byte[] internalIdBytes = StringUtils.stringToBytes(issueId.getInternalId());
		byte[] externalIdBytes = StringUtils.stringToBytes(issueId.getExternalId());
		// The field order here must match the offsets used by MelnevoIssueIdDeserializer.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(indexMap.get(issueId.getConnectorId())),
				ByteArrayUtils.intToByteArray(internalIdBytes.length),
				internalIdBytes,
				ByteArrayUtils.intToByteArray(externalIdBytes.length),
				externalIdBytes
		);
	}
}
