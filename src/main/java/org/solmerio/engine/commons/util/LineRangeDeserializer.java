package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Reads {@link CompactLines} from a string of comma separated line ranges (e.g. <code>1-3,5</code>)
 * as written by {@link LineRangeSerializer}. Both ends of a range are inclusive; whitespace around
 * the entries is ignored.
 */
public class LineRangeDeserializer extends StdDeserializer<CompactLines> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineRangeDeserializer() {
		super(CompactLines.class);
	}

	/** {@inheritDoc} */
	@Override
	public CompactLines deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		CompactLines lines = new CompactLines();
		for (String range : parser.getValueAsString().split(",")) {
			range = range.trim();
			if (range.isEmpty()) {
				continue;
			}
			int separatorIndex = range.indexOf('-');
			try {
				if (separatorIndex < 0) {
					lines.add(Integer.parseInt(range));
				} else {
					lines.addRange(Integer.parseInt(range.substring(0, separatorIndex).trim()),
							Integer.parseInt(range.substring(separatorIndex + 1).trim()));
				}
			} catch (NumberFormatException e) {
				return (CompactLines) context.handleWeirdStringValue(CompactLines.class, range,
						"Line range must be a line number or two line numbers separated by '-'");
			}
		}
		return lines;
	}
}
