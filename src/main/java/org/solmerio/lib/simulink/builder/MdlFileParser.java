package org.solmerio.lib.simulink.builder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses the {@code .mdl} text format into {@link ModelSection}s. The file consists of nested sections
 * {@code Name {}} holding {@code key value} lines; values are bare words, bracketed arrays (possibly spanning several
 * lines) or double-quoted strings (adjacent strings, also on following lines, are concatenated; {@code \n},
 * {@code \t}, {@code \"} and {@code \\} are unescaped).
 */
public class MdlFileParser {

	private MdlFileParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the content; the returned root section (named "root") holds the top-level sections. */
	public static ModelSection parse(String content) throws SimulinkModelBuildingException {
		ModelSection root = new ModelSection("root");
		Deque<ModelSection> stack = new ArrayDeque<>();
		stack.push(root);
		String[] lines = content.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith("%")) {
				continue;
			}
			if (line.equals("}")) {
				if (stack.size() <= 1) {
					throw new SimulinkModelBuildingException("Unbalanced '}' in line " + (i + 1));
				}
				stack.pop();
				continue;
			}
			if (line.endsWith("{") && !line.startsWith("\"")) {
				ModelSection section = new ModelSection(line.substring(0, line.length() - 1).trim());
				stack.peek().addChild(section);
				stack.push(section);
				continue;
			}
			int separator = indexOfWhitespace(line);
			String key = separator < 0 ? line : line.substring(0, separator);
			String value = separator < 0 ? "" : line.substring(separator).trim();
			if (value.startsWith("\"")) {
				StringBuilder builder = new StringBuilder(unquote(value));
				while (i + 1 < lines.length && lines[i + 1].trim().startsWith("\"")) {
					i++;
					builder.append(unquote(lines[i].trim()));
				}
				value = builder.toString();
			} else if (value.startsWith("[") && !value.contains("]")) {
				StringBuilder builder = new StringBuilder(value);
				while (i + 1 < lines.length && !builder.toString().contains("]")) {
					i++;
					builder.append(' ').append(lines[i].trim());
				}
				value = builder.toString();
			}
			stack.peek().setParameter(key, value);
		}
		if (stack.size() != 1) {
			throw new SimulinkModelBuildingException("Unbalanced '{' at end of file");
		}
		return root;
	}

	/** Returns the index of the first whitespace character or -1. */
	private static int indexOfWhitespace(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (Character.isWhitespace(line.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Removes the quotes of one or more adjacent quoted strings and unescapes them. */
	private static String unquote(String quoted) {
		StringBuilder builder = new StringBuilder();
		boolean inString = false;
		for (int i = 0; i < quoted.length(); i++) {
			char c = quoted.charAt(i);
			if (!inString) {
				if (c == '"') {
					inString = true;
				}
				continue;
			}
			if (c == '"') {
				inString = false;
			} else if (c == '\\' && i + 1 < quoted.length()) {
				i++;
				char escaped = quoted.charAt(i);
				switch (escaped) {
					case 'n' -> builder.append('\n');
					case 't' -> builder.append('\t');
					case 'r' -> builder.append('\r');
					default -> builder.append(escaped);
				}
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
