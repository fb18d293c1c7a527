package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Result class storing coverage covered by a test. Line ranges of the
 * information are stored self-contained for each file.
 */
public class MigratedV78MultiFileRangeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, V66IntList> uniformPathToRanges;

	private long timestamp;

	/**
	 * Constructor
	 *
	 * @param timestamp            the timestamp when the coverage was recorded
	 * @param uniformPathToRanges  uniform paths and corresponding line coverage
	 */
	public MigratedV78MultiFileRangeCoverageInfo(long timestamp, Map<String, V66IntList> uniformPathToRanges) {
		this.timestamp = timestamp;
		this.uniformPathToRanges = uniformPathToRanges;
	}

	/**
	 * Must read in exactly the order writeObject writes: a long, an int count, then a UTF path and
	 * a list for each entry.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		timestamp = ois.readLong();
		// Always rebuilt as a HashMap, whatever map type was written, so entry order is not kept.
		uniformPathToRanges = new HashMap<>();
		int entries = ois.readInt();
		for (int i = 0; i < entries; i++) {
			// Interning lets equal paths across many infos share one string instance.
			String path = StringPool.intern(ois.readUTF());
			V66IntList list = (V66IntList) ois.readObject();
			uniformPathToRanges.put(path, list);
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeLong(timestamp);
		// The count goes first so the reader knows how many entries to read.
		oos.writeInt(uniformPathToRanges.size());
		for (Map.Entry<String, V66IntList> entry : uniformPathToRanges.entrySet()) {
			// writeUTF throws UTFDataFormatException for a path longer than 65535 encoded bytes.
			oos.writeUTF(entry.getKey());
			oos.writeObject(entry.getValue());
		}
	}

}
