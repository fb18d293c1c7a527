package eu.galriro.check.xml;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects findings while a SAX parse runs; the set hides duplicates with the same line and
 * message.
 */
public abstract class XmlCheckHandlerBase extends DefaultHandler {

	/** Gets the line of the current element being parsed. */
	private Locator locator;

	/**
	 * The XML findings that occured while parsing, ignoring duplicate findings (i.e. one each).
	 * 
	 * @see XmlFinding#equals(Object)
	 */
	private final Set<XmlFinding> findings = new HashSet<>();

	/**
	 * Returns the findings collected so far.
	 */
	public Set<XmlFinding> getFindings() {
		return findings;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/** Creates a finding with the specified message at the current line. */
	protected void createFinding(String message) {
		// Relies on the parser having called setDocumentLocator before any element callback;
		// otherwise locator is null.
		findings.add(new XmlFinding(message, locator.getLineNumber()));
	}

	/**
	 * Creates a finding with the specified message with file location.
	 * Intended for file focused findings that are not bound to a line.
	 */
	protected void createElementFinding(String message) {
		findings.add(new XmlFinding(message, XmlFinding.FILE_LEVEL));
	}

	/** Provides access to the element attributes for each element that should be checked. */
	protected abstract void checkAttributes(Attributes attributes);

	/** Provides access to the element values for each element that should be checked. */
	protected abstract void checkValue(String value);

	/**
	 * A simple XML finding that comprises a message and a specificly targeted line in the XML file.
	 */
	class XmlFinding {

		/** Line value marking a finding that refers to the whole file instead of a line. */
		public static final int FILE_LEVEL = -1;

		private final String message;
		private final int line;

		private XmlFinding(String message, int line) {
			this.message = message;
			this.line = line;
		}

		public String getMessage() {
			return message;
		}

		public int getLine() {
			return line;
		}

		@Override
		public int hashCode() {
			// Equality and hash use line and message only, so repeated findings on one line merge.
			return Objects.hash(line, message);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			XmlFinding other = (XmlFinding) obj;
			return line == other.line && Objects.equals(message, other.message);
		}
	}
}
