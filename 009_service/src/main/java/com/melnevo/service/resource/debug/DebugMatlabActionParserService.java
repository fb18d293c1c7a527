/*
 * Serves a GET endpoint that renders one MATLAB element of a project, looked up by uniform path at
 * an optional commit, in one of four debug forms chosen by the representation query parameter.
 * getMatlabParserDebugContent loads the element's tokens from the token element index and hands
 * them to buildRepresentation. That method either joins the tokens directly or runs
 * MatlabActionParser.debugParse through getDebugParsingResult. Without a representation parameter
 * the parser output is returned.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionParser;
import eu.galriro.check.matlab.MatlabActionParserException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Needed for debugging coordination with matlab action parser code. */
@Path("api/projects/{project}/tokens/debug/matlab-action-parser/{uniformPath}")
public class DebugMatlabActionParserService extends ApiBase {

	/** Representation to return */
	public enum EMatlabRepresentation {
		/**
		 * TEXT rebuilds the source by concatenating the token texts with no separator, while TOKEN
		 * lists one token per line.
		 */
		TEXT,
		TOKEN,
		/**
		 * AST and PARSER_OUTPUT both run the debug parse; AST returns the first part of its result
		 * as a string, PARSER_OUTPUT the second.
		 */
		AST,
		PARSER_OUTPUT
	}

	/**
	 * Returns the debug output of the (cup) matlab parser.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get debug output of matlab parser.",
			description = "Returns the debug output of the (cup) matlab parser.",
			tags = "Debugging")
	public String getMatlabParserDebugContent(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("representation") @DefaultValue("PARSER_OUTPUT") EMatlabRepresentation representation)
			throws StorageException {
		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(),
				determineHistoryOption(commit));
		TokenElementInfo tokenElement = index.getTokenElement(uniformPath.toString());
		// A path with no element at that commit is reported as 404 rather than rendered as empty
		// output.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return buildRepresentation(tokenElement.getTokens(), representation);
	}

	/** Builds the textual output of one of the matlab action parsers. */
	public static String buildRepresentation(List<IToken> tokens, EMatlabRepresentation representation) {
		switch (representation) {
			case TEXT:
				return tokens.stream().map(IToken::getText).collect(Collectors.joining());
			case TOKEN:
				return StringUtils.concat(tokens, "\n");
			case AST:
				// Each call parses the tokens anew; nothing is kept between requests or
				// representations.
				return getDebugParsingResult(tokens).getFirst().toString();
			case PARSER_OUTPUT:
				return getDebugParsingResult(tokens).getSecond();
			default:
				throw new IllegalArgumentException("Unknown representation: " + representation);
		}
	}

	/**
	 * A parser exception becomes a pair with no AST and the exception message, so PARSER_OUTPUT
	 * shows the parse error as text instead of failing the request.
	 */
	private static Pair<MatlabActionAstNode, String> getDebugParsingResult(List<IToken> tokens) {
		try {
			return MatlabActionParser.debugParse(tokens);
		} catch (MatlabActionParserException e) {
			return Pair.createPair(null, e.getMessage());
		}
	}

}
