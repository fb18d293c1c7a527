// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.xml;

import java.io.Reader;

import org.w3c.dom.Document;

/**
 * Parses XML into DOM documents.
 */
public interface ParserPool {

	/**
	 * Parses the XML read from the given reader.
	 */
	Document parse(Reader input) throws XMLParserException;
}
