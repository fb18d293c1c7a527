/*
 * Converts a DailyAiUsage to and from a byte array and back, as used by AggregatedAiUsageIndex for
 * its stored values. Every distinct non-null criteria string is collected into a dictionary that
 * is written first, so each entry refers to its strings by a two-byte index instead of repeating
 * them. Token counters and call counts use a variable-length encoding, while cost is written as a
 * full eight-byte double. deserialize reads the fields in exactly the order serialize writes them,
 * so any change to one side must be mirrored in the other.
 */
package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.EAiTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Compact binary (de)serialization for {@link DailyAiUsage}. */
public class DailyAiUsageSerialization {

	/**
	 * Marks a null string reference; dictionary indexes start at 0, so -1 never collides with a
	 * real index.
	 */
	private static final short NULL_INDEX = -1;

	private DailyAiUsageSerialization() {
	}

	/** Serializes a daily aggregate to a compact binary form. */
	public static byte[] serialize(DailyAiUsage usage) throws StorageException {
		Map<String, Integer> dictionary = buildDictionary(usage);
		// Indexes are written as signed shorts, so this check keeps every index within 0 to 32766
		// and away from NULL_INDEX.
		if (dictionary.size() >= Short.MAX_VALUE) {
			throw new StorageException("Daily usage contains too many distinct strings.");
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(buffer)) {
			writeDictionary(out, dictionary);
			// The entry count follows the dictionary so the reader knows how many fixed-order
			// records to parse.
			out.writeInt(usage.entries().size());
			for (AiUsageAggregateEntry entry : usage.entries()) {
				AiUsageCriteria criteria = entry.criteria();
				writeStringReference(out, dictionary, criteria.username());
				writeStringReference(out, dictionary, criteria.project());
				writeStringReference(out, dictionary, criteria.model());
				// The task is stored by its enum constant name; renaming a constant makes older
				// data fail in EAiTask.valueOf when read.
				writeStringReference(out, dictionary, criteria.task().name());
				writeStringReference(out, dictionary, criteria.taskDetails());
				AggregatedTokenUsage tokenUsage = entry.tokenUsage();
				writeCompactLong(out, tokenUsage.inputTokens());
				writeCompactLong(out, tokenUsage.outputTokens());
				writeCompactLong(out, tokenUsage.inputTokensWrittenToCache());
				writeCompactLong(out, tokenUsage.inputTokensReadFromCache());
				out.writeDouble(entry.cost());
				writeCompactLong(out, entry.callCount());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected I/O error while serializing to memory.", e);
		}
		return buffer.toByteArray();
	}

	/** Deserializes a daily aggregate from the binary form produced by {@link #serialize}. */
	public static DailyAiUsage deserialize(byte[] data) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			String[] dictionary = readDictionary(in);
			int entryCount = in.readInt();
			List<AiUsageAggregateEntry> entries = new ArrayList<>(entryCount);
			for (int i = 0; i < entryCount; i++) {
				String username = readStringReference(in, dictionary);
				String project = readStringReference(in, dictionary);
				String model = readStringReference(in, dictionary);
				// Throws IllegalArgumentException if the stored name no longer matches an EAiTask
				// constant.
				EAiTask task = EAiTask.valueOf(readStringReference(in, dictionary));
				String taskDetails = readStringReference(in, dictionary);

				long inputTokens = readCompactLong(in);
				long outputTokens = readCompactLong(in);
				long inputTokensWrittenToCache = readCompactLong(in);
				long inputTokensReadFromCache = readCompactLong(in);
				double cost = in.readDouble();
				long callCount = readCompactLong(in);

				AiUsageCriteria criteria = new AiUsageCriteria(username, project, model, task, taskDetails);
				AggregatedTokenUsage tokenUsage = new AggregatedTokenUsage(inputTokens, outputTokens,
						inputTokensWrittenToCache,
						inputTokensReadFromCache);
				entries.add(new AiUsageAggregateEntry(criteria, tokenUsage, cost, callCount));
			}
			return new DailyAiUsage(entries);
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected I/O error while reading from memory.", e);
		}
	}

	/**
	 * Same field order as serialize, but only the order of first appearance matters here, since it
	 * fixes each string's index.
	 */
	private static Map<String, Integer> buildDictionary(DailyAiUsage usage) {
		Map<String, Integer> dictionary = new LinkedHashMap<>();
		for (AiUsageAggregateEntry entry : usage.entries()) {
			AiUsageCriteria criteria = entry.criteria();
			addToDictionary(dictionary, criteria.username());
			addToDictionary(dictionary, criteria.project());
			addToDictionary(dictionary, criteria.model());
			addToDictionary(dictionary, criteria.task().name());
			addToDictionary(dictionary, criteria.taskDetails());
		}
		return dictionary;
	}

	private static void addToDictionary(Map<String, Integer> dictionary, @Nullable String value) {
		if (value != null) {
			// The index is the map size at first insertion, so indexes are 0, 1, 2… in insertion
			// order; duplicates keep their first index.
			dictionary.putIfAbsent(value, dictionary.size());
		}
	}

	private static void writeDictionary(DataOutputStream out, Map<String, Integer> dictionary) throws IOException {
		out.writeInt(dictionary.size());
		// LinkedHashMap iterates in insertion order, so the string at array position i in the
		// reader has index i.
		for (String value : dictionary.keySet()) {
			byte[] bytes = StringUtils.stringToBytes(value);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	private static String[] readDictionary(DataInputStream in) throws IOException {
		int size = in.readInt();
		String[] dictionary = new String[size];
		for (int i = 0; i < size; i++) {
			int length = in.readInt();
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			// Each string is prefixed with its byte length, so empty strings round-trip as length
			// 0.
			dictionary[i] = new String(bytes, StandardCharsets.UTF_8);
		}
		return dictionary;
	}

	/** Writes a long in a variable-length form: one length byte followed by the value's significant bytes only. */
	private static void writeCompactLong(DataOutputStream out, long value) throws IOException {
		int byteCount = 0;
		// Counts bytes up to the highest non-zero one; the unsigned shift makes any negative value
		// take all 8 bytes, and 0 takes none.
		for (long remaining = value; remaining != 0; remaining >>>= 8) {
			byteCount++;
		}
		out.writeByte(byteCount);
		// Bytes are written most significant first; for 300 (0x012C) the output is 2, then 0x01,
		// then 0x2C.
		for (int shift = (byteCount - 1) * 8; shift >= 0; shift -= 8) {
			out.writeByte((int) (value >>> shift));
		}
	}

	private static long readCompactLong(DataInputStream in) throws IOException {
		// Rebuilds the value by shifting in each byte, reversing writeCompactLong; a count of 0
		// yields 0.
		int byteCount = in.readUnsignedByte();
		long value = 0;
		for (int i = 0; i < byteCount; i++) {
			value = (value << 8) | in.readUnsignedByte();
		}
		return value;
	}

	private static void writeStringReference(
			DataOutputStream out,
			Map<String, Integer> dictionary,
			@Nullable String value) throws IOException {
		if (value == null) {
			out.writeShort(NULL_INDEX);
		} else {
			out.writeShort(dictionary.get(value));
		}
	}

	private static @Nullable String readStringReference(DataInputStream in, String[] dictionary) throws IOException {
		// readShort sign-extends, so the stored -1 compares equal to NULL_INDEX.
		int index = in.readShort();
		if (index == NULL_INDEX) {
			return null;
		}
		return dictionary[index];
	}
}
