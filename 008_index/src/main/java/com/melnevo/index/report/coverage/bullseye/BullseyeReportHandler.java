package com.melnevo.index.report.coverage.bullseye;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for a parsed Bullseye coverage report.
 */
public class BullseyeReportHandler extends DefaultHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** folder for the current context */
	private String currentFolder = "";

	/** file for the current context */
	private String currentSourceFile = null;

	/** map of <filename, lineNumber> -> Probe */
	private final TwoDimHashMap<String, Integer, Probe> probes = new TwoDimHashMap<>();

	/** map of <filename, lineNumber> -> ifBlockWasEntered */
	private final TwoDimHashMap<String, Integer, Boolean> blocks = new TwoDimHashMap<>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "src":
			currentSourceFile = attributes.getValue("name");
			if (!StringUtils.isEmpty(currentFolder)) {
				// Paths are built as "/a/b/file" from nested folder names, e.g. folders "a" and
				// "b" and src "x.c" give "/a/b/x.c".
				currentSourceFile = currentFolder + "/" + currentSourceFile;
			}
			break;
		case "probe":
			handleProbe(attributes);
			break;
		case "block":
			handleBlock(attributes);
			break;
		case "folder":
			String folder = attributes.getValue("name");
			// A ".." folder is not appended, so its end tag still removes the last part of
			// currentFolder.
			if (!"..".equals(folder)) {
				currentFolder = currentFolder + "/" + folder;
			}
			break;
		default:
			break;
		}
	}

	private void handleBlock(Attributes attributes) {
		try {
			int line = Integer.parseInt(attributes.getValue("line"));
			// "1" marks a block that was entered, anything else one that was not
			boolean entered = "1".equals(attributes.getValue("entered"));
			blocks.putValue(currentSourceFile, line, entered);
		} catch (NumberFormatException e) {
			// Blocks with an unparsable line number are logged and dropped; parsing of the report
			// continues.
			LOGGER.error("Ignoring block with line number: " + attributes.getValue("line"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("folder")) {
			// Drops the last "/name" segment pushed by the matching start tag, keeping
			// currentFolder in step with folder nesting.
			currentFolder = StringUtils.removeLastPart(currentFolder, '/');
		}
	}

	private void handleProbe(Attributes attributes) {
		try {
			int line = Integer.parseInt(attributes.getValue("line"));
			String kind = attributes.getValue("kind");

			EProbeKind probeKind = EnumUtils.valueOfIgnoreCase(BullseyeReportHandler.EProbeKind.class,
					kind.replace("-", "_"));

			// Probe kinds not listed in EProbeKind are skipped silently.
			if (probeKind == null) {
				return;
			}

			EProbeEvent probeEvent = EnumUtils.valueOfIgnoreCase(BullseyeReportHandler.EProbeEvent.class,
					attributes.getValue("event"));
			Probe probe = new Probe(line, probeKind, probeEvent);

			// A later probe on the same file and line replaces an earlier one.
			probes.putValue(currentSourceFile, line, probe);
		} catch (NumberFormatException e) {
			LOGGER.error("Ignoring probe with invalid line number: " + attributes.getValue("line"));
		}
	}

	/** returns the files with probes which are contained in this coverage report */
	public Set<String> getFiles() {
		// Files that contain only blocks and no probes are not listed.
		return probes.getFirstKeys();
	}

	/**
	 * Returns the probe associated with given entity. If the entity does not contain any probes, null is returned.
	 */
	public @Nullable Probe getProbe(String file, ShallowEntity entity) {
		return getEntityInfo(probes, file, entity);
	}

	/**
	 * Returns the information if the block was entered during the test. Returns null if there is no block.
	 */
	public @Nullable Boolean getBlockWasEntered(String file, ShallowEntity entity) {
		return getEntityInfo(blocks, file, entity);
	}

	/** Returns the probe at the given line. If there is none, null is returned. */
	public @Nullable Probe getProbeAtLine(String file, int line) {
		return probes.getValue(file, line);
	}

	/** Returns the value associated with an ShallowEntity from the given map. */
	private static <T> T getEntityInfo(TwoDimHashMap<String, Integer, T> from, String file, ShallowEntity entity) {
		if (!entity.hasValidStartToken()) {
			LOGGER.error("Entity " + entity.getName() + " does not have valid start token. (" + file + ")");
			return null;
		}

		int lastLine = entity.getStartLine();
		IToken lastTokenInEntity = CollectionUtils.getLast(entity.ownStartTokens());
		if (lastTokenInEntity != null) {
			// The range reaches one line past the last own start token, so a probe on the line
			// after an entity header is still found.
			lastLine = Math.max(lastLine, lastTokenInEntity.getLineNumber() + 1);
		}

		// Returns the first value found scanning lines in ascending order, so the probe nearest
		// the start line wins.
		for (int line = entity.getStartLine(); line <= lastLine; line++) {
			T result = from.getValue(file, line);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Bullseye coverage probe kinds.
	 */
	public static enum EProbeKind {
		/** function entry probe */
		FUNCTION,
		/** decision probe */
		DECISION,
		/** switch label probe */
		SWITCH_LABEL,
		/** catch probe */
		CATCH,
		/** probe marking the body of range-based for statement */
		FOR_RANGE_BODY,
	}

	/**
	 * Bullseye coverage probe events.
	 */
	public static enum EProbeEvent {
		/** not a decision probe; or decision probe executed/entered */
		NONE,
		/** condition/else clause evaluated to be true */
		TRUE,
		/** condition/else clause evaluated to be false */
		FALSE,
		/** full coverage */
		FULL
	}

	/** Represents a probe in code for which coverage is supposed to be measured. */
	public static class Probe {

		/** line number */
		private final int line;

		private final EProbeKind probeKind;

		private final EProbeEvent probeEvent;

		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/** returns the line number */
		public int getLine() {
			return line;
		}

		/** returns the kind of the probe */
		public EProbeKind getProbeKind() {
			return probeKind;
		}

		public EProbeEvent getProbeEvent() {
			return probeEvent;
		}

		@Override
		public String toString() {
			return "Probe [line=" + line + ", probeType=" + probeKind + ", probeEvent=" + probeEvent + "]";
		}
	}

}
