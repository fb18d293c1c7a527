package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX handlers that never access the network or file system to resolve external
 * entities (such as DTDs): each external entity resolves to empty content.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	/** {@inheritDoc} */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
