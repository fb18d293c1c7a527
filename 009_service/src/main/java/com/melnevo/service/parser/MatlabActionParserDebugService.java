package com.melnevo.service.parser;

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

/**
 * API to retrieve the token-stream and parser output for a file so that we can analyze parser problems.
 *
 * @see MatlabActionParser#debugParse(List)
 */
@Path("api/projects/{project}/debug/matlab-action-parser/{uniformPath}")
public class MatlabActionParserDebugService extends ApiBase {

	/** Possible representations of Matlab. */
	public enum EMatlabRepresentation {
		/** file content */
		TEXT,
		/** tokens, one per line */
		TOKEN,
		/** string form of the parsed AST */
		AST,
		/** debug output of the parser */
		PARSER_OUTPUT
	}

	/**
	 * Report debug information for parsing of a given file
	 *
	 * @param representation determines how the file and or parsing result is represented.
	 *                       Possibilities are given by {@link EMatlabRepresentation}.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get debug output of matlab parser.", description = "Returns the debug output of the (cup) matlab parser.", tags = "Debugging")
	public String getMatlabParserDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("representation") @DefaultValue("PARSER_OUTPUT") EMatlabRepresentation representation)

					throws StorageException {
		// Reads the token index at the commit given by the optional "t" parameter.
		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(), determineHistoryOption(commit));

		// Tokens are looked up by the uniform path's string form.
		TokenElementInfo tokenElement = index.getTokenElement(uniformPath.toString());
		// A path with no stored token element yields 404 rather than an empty representation.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement.getTokens(), representation);
	}

	/** Build a string representation of the given tokens based on parsing result. */
	public static String buildRepresentation(List<IToken> tokens, EMatlabRepresentation representation) {
		// AST and PARSER_OUTPUT each parse the tokens again; only TEXT and TOKEN avoid parsing.
		switch (representation) {
		case TEXT:
			// Joining token texts without a separator yields the file content as stored in the
			// tokens.
			return tokens.stream().map(t -> t.getText()).collect(Collectors.joining());
		case TOKEN:
			return StringUtils.concat(tokens, "\n");
		case AST:
			// On a parse error the AST entry is null, so this call throws instead of returning the
			// error text; use PARSER_OUTPUT to see the message.
			return getDebugParsingResult(tokens).getFirst().toString();
		case PARSER_OUTPUT:
			// Holds the parser's debug output, or the exception message when parsing failed.
			return getDebugParsingResult(tokens).getSecond();
		default:
			throw new IllegalArgumentException("Unknown representation: " + representation);
		}
	}

	/**
	 * Parse the given tokens and handle parsing exceptions. In case of a parsing exception the first entry is
	 * <code>null</code>.
	 */
	private static Pair<MatlabActionAstNode, String> getDebugParsingResult(List<IToken> tokens) {
		// Parse failures are turned into a result so the debug endpoint can still show the
		// message.
		try {
			return MatlabActionParser.debugParse(tokens);
		} catch (MatlabActionParserException e) {
			return Pair.createPair(null, e.getMessage());
		}
	}

}
