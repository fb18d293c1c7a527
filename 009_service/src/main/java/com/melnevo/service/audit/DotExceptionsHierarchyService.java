/*
 * Serves a GET endpoint that returns one exception-hierarchy graph per project language, either as
 * DOT text or as SVG. For each language it looks up language-specific support, fetches the
 * hierarchy edges from the project and exports them to DOT. A language without support contributes
 * an empty string. In SVG mode each DOT string is rendered by Graphviz into a temp file, parsed
 * and reprinted as XML, and any string whose conversion fails is left out, so the SVG list can be
 * shorter than the language set.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterExceptionsDot;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Answers REST calls related to the exceptions hierarchy audit feature.
 *
 * Returns the hierarchies of custom exceptions per project language, either in DOT format or as SVG.
 */
@Path("api/projects/{project}/exceptions-hierarchy/graph")
public class DotExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Query parameter name that switches the response between raw DOT and SVG.
	 */
	public static final String NAME_GRAPHVIZ_FORMAT = "isdot";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get hierarchies of custom exceptions", description = "Retrieves hierarchies of custom exceptions represented graphically.", tags = "Audit")
	public List<String> getExceptionsHierarchyTreeSVG(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether the DOT format is expected.") @QueryParam(NAME_GRAPHVIZ_FORMAT) boolean
					isDotFormatRequired
	) throws StorageException {
		// Languages are resolved at the requested commit; the list order follows the set's
		// iteration order.
		Set<ELanguage> projectLanguages = getProjectLanguages(commit);

		List<String> hierarchies = new ArrayList<>();
		for (ELanguage language : projectLanguages) {
			String hierarchyForLanguage = processLanguage(language);
			hierarchies.add(hierarchyForLanguage);
		}

		List<String> svgHierarchies = new ArrayList<>();
		// In DOT mode the list is returned as built, still containing an empty string for each
		// unsupported language.
		if (isDotFormatRequired) {
			return hierarchies;
		}
		for (String dotHierarchy : hierarchies) {
			Optional<String> svgHierarchy = convertDotToSvg(dotHierarchy);
			svgHierarchy.ifPresent(svgHierarchies::add);
		}
		return svgHierarchies;
	}

	private String processLanguage(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport = LanguageSpecificExceptionSupportFactory.
				getForLanguage(language);
		// Unsupported languages are logged and yield an empty string instead of failing the whole
		// request.
		if (languageSupport.isEmpty()) {
			LOGGER.warn("Exception hierarchy analysis is not implemented for language {}", language.getReadableName());
			return "";
		}

		ExporterExceptionsDot dotExceptionExporter = new ExporterExceptionsDot(languageSupport.get());
		List<ExceptionsTreeEdge> edges = getExceptionTreeEdgesFromProject(language);
		return dotExceptionExporter.exportExceptionsHierarchy(edges);
	}

	/**
	 * Renders one DOT string to SVG text, returning empty on any rendering, I/O or XML failure.
	 */
	private static Optional<String> convertDotToSvg(String hierarchyForLanguage) {
		try {
			// The SVG is written to a temp file in the system temp directory, because the
			// generator produces a file rather than a string.
			TempFileFactory tempFactory = new TempFileFactory(FileSystemUtils.getTmpDir());
			File svgFile = tempFactory.getTempFile("exceptions", "svg");
			new GraphvizGenerator().generateFile(hierarchyForLanguage, svgFile, EGraphvizOutputFormat.SVG);

			// Parsing and printing the file yields the SVG as a normalized XML string.
			String svgString = XMLUtils.print(XMLUtils.parse(svgFile));
			svgFile.delete();
			return Optional.of(svgString);
		} catch (GraphvizException | IOException | TransformerException | SAXException e) {
			LOGGER.error("DOT exception while printing the exception hierarchy ", e);
			return Optional.empty();
		}
	}

}
