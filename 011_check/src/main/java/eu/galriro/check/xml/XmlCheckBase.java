package eu.galriro.check.xml;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;

import java.io.IOException;
import java.util.Set;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for checks that need to analyze XML content.
 * <p>
 * Checks that extend this mainly need to provide their own {@link XmlCheckHandlerBase SAX handler} that performs the
 * actual finding creation.
 */
public abstract class XmlCheckBase extends CheckImplementationBase {

	/**
	 * Parses the filtered content with the handler and stores the collected findings.
	 */
	@Override
	public void execute() throws CheckException {
		preProcess();

		XmlCheckHandlerBase handler = getHandler();

		try {
			// Parses the filtered text content, so line numbers reported by the locator refer to
			// that view.
			XMLUtils.parseSAX(XMLUtils.toInputSource(context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT)),
					handler);
		} catch (SAXException | IOException e) {
			throw new CheckException("Unable to parse " + context.getUniformPath(), e);
		}

		// Findings are stored only after a complete parse; a parse error throws before any are
		// stored.
		copyFindingsToContext(handler.getFindings());
	}

	/** Copies all findings collected by the check handler to the context. */
	private void copyFindingsToContext(Set<XmlCheckHandlerBase.XmlFinding> xmlFindings) throws CheckException {
		for (XmlCheckHandlerBase.XmlFinding xmlFinding : xmlFindings) {
			int line = xmlFinding.getLine();

			// FILE_LEVEL findings get an element-wide location because -1 is no valid line.
			if (line == XmlCheckHandlerBase.XmlFinding.FILE_LEVEL) {
				// findings on file level are stored for the whole element instead of a line
				buildFinding(xmlFinding.getMessage(), buildLocation().forElement()).createAndStore();
			} else {
				buildFinding(xmlFinding.getMessage(), buildLocation().forLine(line)).createAndStore();
			}
		}
	}

	/** Returns the handler that should be used for processing the XML. */
	public abstract XmlCheckHandlerBase getHandler();

	/**
	 * Hook called before the XML is parsed. Does nothing by default.
	 * 
	 * @throws CheckException if any problem occurred during the preprocessing phase
	 */
	protected void preProcess() throws CheckException {
		// default implementation does nothing
	}
}
