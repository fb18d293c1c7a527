package com.melnevo.index.report.coverage.bullseye;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for reading a Bullseye SAX XML coverage file. Retrieves the contained
 * {@link Probe Probes} that indicate PartialCoverage as well as contained file
 * names.
 * <p>
 * Example of the coverage XML file that is then processed with this class:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?>
 * &lt;bullseye>
 *  &lt;source_coverage>
 *   &lt;file enabled="yes" keep="yes" name="/home/git-repos/userland/sys/net.c" comment="">
 *    &lt;summary own_function="16678" own_function_covered="12933" own_decision="28770" own_decision_covered="18371" decision="28770" decision_covered="18371" condition="0" condition_covered="0" mcdc_condition="0" mcdc_condition_covered="0" mcdc_cond_incomplete="0"/>
 *    &lt;src name="net.c" line="1" enabled="yes">
 *     &lt;block line="20" entered="1"/>
 *     &lt;probe line="20" kind="function" event="FULL"/>
 *     &lt;source line="21"> &lt;![CDATA[{]]> &lt;/source>
 *     &lt;block line="23" entered="1"/>
 *     &lt;source line="17212"> &lt;![CDATA[ &lt;/source>
 *     &lt;source line="17215"> &lt;![CDATA[ &lt;/source>
 * </pre>
 *
 * The header contains the path if the covered file, which will be stored in the
 * {@link #currentSourceFile} field so we can associate it with the correct
 * source file later on.
 */
public class BullseyeReportHandler extends DefaultHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The current folder when we are handling the folder tag. Paths are
	 * prefixed with this instance, when we read a &lt;src> tag.
	 */
	private String currentFolder = "";

	/**
	 * Path of the file whose probes and blocks are being read, including the folder prefix; stays
	 * null until the first src tag, so probes before it are keyed under null.
	 */
	private String currentSourceFile = null;
	/**
	 * Keyed by file path and line; a later probe on the same line of the same file replaces an
	 * earlier one.
	 */
	private final TwoDimHashMap<String, Integer, Probe> probes = new TwoDimHashMap<>();
	/**
	 * Same keys as the probes map; the value is true only when the block's entered attribute is
	 * exactly "1".
	 */
	private final TwoDimHashMap<String, Integer, Boolean> blocks = new TwoDimHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only start tags matter here; folder nesting is undone in endElement, so the two methods
		// must stay in step.
		switch (qName) {
		case "src":
			currentSourceFile = attributes.getValue("name");
			if (!StringUtils.isEmpty(currentFolder)) {
				// Example: inside folders "sys" and "net", src "a.c" becomes "/sys/net/a.c",
				// because currentFolder always starts with a slash.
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
			// A ".." folder adds no path part, so endElement's removal of the last part for it
			// strips a real parent folder as well.
			if (!"..".equals(folder)) {
				currentFolder += "/" + folder;
			}
			break;
		default:
			break;
		}
	}

	private void handleBlock(Attributes attributes) {
		try {
			int line = Integer.parseInt(attributes.getValue("line"));
			boolean entered = "1".equals(attributes.getValue("entered"));
			blocks.putValue(currentSourceFile, line, entered);
		} catch (NumberFormatException e) {
			LOGGER.error("Ignoring block with line number: " + attributes.getValue("line"));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("folder")) {
			// Drops the part after the last slash, undoing the "/" + folder added in startElement.
			currentFolder = StringUtils.removeLastPart(currentFolder, '/');
		}
	}

	/**
	 * Extracts information about partial line coverage because of a branch that
	 * wasn't fully covered.
	 */
	private void handleProbe(Attributes attributes) {
		try {
			int line = Integer.parseInt(attributes.getValue("line"));
			// Kinds are written with hyphens in the report; they are matched case-insensitively
			// after turning hyphens into underscores, so "for-range-body" maps to FOR_RANGE_BODY.
			EProbeKind probeKind = EnumUtils.valueOfIgnoreCase(EProbeKind.class,
					attributes.getValue("kind").replace("-", "_"));
			// Probes of kinds not listed in EProbeKind are skipped without logging.
			if (probeKind == null) {
				return;
			}
			// An unknown event yields a null event here, and the probe is still stored.
			EProbeEvent probeEvent = EnumUtils.valueOfIgnoreCase(EProbeEvent.class, attributes.getValue("event"));

			Probe probe = new Probe(line, probeKind, probeEvent);
			probes.putValue(currentSourceFile, line, probe);
		} catch (NumberFormatException e) {
			LOGGER.error("Ignoring probe with invalid line number: " + attributes.getValue("line"));
		}
	}

	/**
	 * Only files with at least one probe are listed; a file with blocks but no probes is never
	 * imported.
	 */
	public Set<String> getFiles() {
		return probes.getFirstKeys();
	}

	public @Nullable Probe getProbe(String file, ShallowEntity entity) {
		return getEntityInfo(probes, file, entity);
	}

	public @Nullable Boolean getBlockWasEntered(String file, ShallowEntity entity) {
		return getEntityInfo(blocks, file, entity);
	}

	/**
	 * Returns the first value found from the entity's start line up to one line past its last own
	 * start token, so a header that spans lines, or one whose probe sits on the next line, still
	 * matches.
	 */
	private static <T> T getEntityInfo(TwoDimHashMap<String, Integer, T> from, String file, ShallowEntity entity) {
		if (!entity.hasValidStartToken()) {
			LOGGER.error("Entity " + entity.getName() + " does not have valid start token. (" + file + ")");
			return null;
		}
		// Example: start line 10 with last own start token on line 12 scans lines 10 to 13.
		int lastLine = entity.getStartLine();
		IToken lastTokenInEntity = CollectionUtils.getLast(entity.ownStartTokens());
		if (lastTokenInEntity != null) {
			lastLine = Math.max(lastLine, lastTokenInEntity.getLineNumber() + 1);
		}

		// Lines are checked in ascending order, so the earliest matching line wins.
		for (int line = entity.getStartLine(); line <= lastLine; line++) {
			T result = from.getValue(file, line);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/** The probe kinds used for Bullseye coverage files. */
	public enum EProbeKind {
		FUNCTION, DECISION, SWITCH_LABEL, CATCH, FOR_RANGE_BODY
	}

	/** The possible coverage events in a branch for the coverage files. */
	public enum EProbeEvent {
		/** When no branch was hit. */
		NONE,

		/**
		 * Only the true branch is hit, but the false is not.
		 */
		TRUE,

		/**
		 * Only the false branch is hit, but the true is not.
		 */
		FALSE,

		/**
		 * When all branches were covered.
		 */
		FULL
	}

	/** Probe class for Bullseye coverage files. */
	public static class Probe {

		/** Line number. */
		private final int line;

		/** Probe kind. */
		private final EProbeKind probeKind;

		/** Probe event. */
		private final EProbeEvent probeEvent;

		/** Constructor. */
		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/** Returns the line number. */
		public int getLine() {
			return line;
		}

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
