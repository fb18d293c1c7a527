package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.StringJoiner;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Writes {@link CompactLines} as a compact string of comma separated line ranges, e.g.
 * <code>1-3,5,8-9</code> for the lines 1, 2, 3, 5, 8 and 9. Read back by
 * {@link LineRangeDeserializer}.
 */
public class LineRangeSerializer extends StdSerializer<CompactLines> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineRangeSerializer() {
		super(CompactLines.class);
	}

	/** {@inheritDoc} */
	@Override
	public void serialize(CompactLines lines, JsonGenerator generator, SerializerProvider provider)
			throws IOException {
		generator.writeString(toRangeString(lines));
	}

	/** Joins runs of consecutive lines (iterated in ascending order) into ranges. */
	private static String toRangeString(CompactLines lines) {
		StringJoiner ranges = new StringJoiner(",");
		int rangeStart = -1;
		int rangeEnd = -1;
		for (int line : lines) {
			if (rangeStart != -1 && line == rangeEnd + 1) {
				rangeEnd = line;
				continue;
			}
			if (rangeStart != -1) {
				ranges.add(formatRange(rangeStart, rangeEnd));
			}
			rangeStart = line;
			rangeEnd = line;
		}
		if (rangeStart != -1) {
			ranges.add(formatRange(rangeStart, rangeEnd));
		}
		return ranges.toString();
	}

	private static String formatRange(int start, int end) {
		if (start == end) {
			return Integer.toString(start);
		}
		return start + "-" + end;
	}
}
