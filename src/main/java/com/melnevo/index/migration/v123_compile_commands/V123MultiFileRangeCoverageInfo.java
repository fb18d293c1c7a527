package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stored form of the coverage of a test over several files at storage version 123: the covered line ranges per
 * uniform path and the timestamp of the coverage. It is written with its own layout (see {@link #writeObject}),
 * which this class reads and writes unchanged.
 */
public class V123MultiFileRangeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The covered line ranges per uniform path. */
	private Map<String, V66IntList> uniformPathToRanges = new HashMap<>();

	/** The timestamp when the coverage was recorded. */
	private long timestamp;

	/** Reads the timestamp, the number of files and then path and line ranges of each file. */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		timestamp = ois.readLong();
		uniformPathToRanges = new HashMap<>();
		int entries = ois.readInt();
		for (int i = 0; i < entries; i++) {
			String path = StringPool.intern(ois.readUTF());
			uniformPathToRanges.put(path, (V66IntList) ois.readObject());
		}
	}

	/** Writes the layout {@link #readObject} reads. */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeLong(timestamp);
		oos.writeInt(uniformPathToRanges.size());
		for (Map.Entry<String, V66IntList> entry : uniformPathToRanges.entrySet()) {
			oos.writeUTF(entry.getKey());
			oos.writeObject(entry.getValue());
		}
	}
}
