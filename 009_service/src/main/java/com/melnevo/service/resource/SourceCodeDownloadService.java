/*
 * Serves a file's content for download in one of four representations: plain text, anonymized,
 * preprocessed, or preprocessed and anonymized. getCode stores the requested representation in an
 * instance field and then calls the base class's doGetCode, which calls back into
 * processTokenElement or processBinaryElement; both callbacks read that field, so it must be set
 * before doGetCode runs. Anonymized text is prefixed with a warning that asks the user to check
 * the result by hand. Binary files pass through unchanged, but a request to anonymize them is
 * rejected.
 */
package com.melnevo.service.resource;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.debug.TokenElementDebugService;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to download the source code of a file.
 */
@Path("api/projects/{project}/source-code-download/{uniformPath: .*}")
public class SourceCodeDownloadService extends SourceCodeDownloadServiceBase implements ISourceCodeDownloadServiceApi {

	/** Warning prepended to anonymized code, asking the user to check the result manually. */
	private static final String WARNING_TEXT = """
			WARNING:
			This anonymized code needs to be manually checked.
			Our anonymization function can't know about language specifics or special function names that are important for the program syntax.
			The anonymization just replaces every token that Melnevo classifies as identifier, comment, or literal token.
			Points to check manually:
			* Are any non-anonymized parts left?
			* Does the anonymized code still represent the original code (does it still look compilable?; if you are reporting a bug: does it still trigger the bug)?
			Begin of anonymized code:
			""";

	/**
	 * Representation chosen by the latest getCode call on this instance; the two process callbacks
	 * read it while doGetCode runs.
	 */
	private ECodeRepresentation representation;

	@Override
	public Response getCode(UniformPath uniformPath, UnresolvedCommitDescriptor commit, boolean expectFileUnknown,
			ECodeRepresentation representation) throws NotFoundException, StorageException {


		// Must be assigned before doGetCode, because the callbacks that doGetCode triggers read
		// this field.
		this.representation = representation;

		Optional<Response> responseOptional = doGetCode(uniformPath, determineHistoryOption(commit));

		// A missing file gives a NotFoundException unless the caller said the file may be unknown;
		// in that case null is returned, which JAX-RS sends as an empty response.
		if (!expectFileUnknown && responseOptional.isEmpty()) {
			throw new NotFoundException("No code found for uniform path: " + uniformPath);
		} else if (responseOptional.isEmpty()) {
			return null;
		} else {
			return responseOptional.get();
		}
	}


	@Override
	protected String processTokenElement(TokenElementInfo tokenElement) throws BadRequestException {

		// Plain equality checks against the field; a null or unhandled representation matches no
		// branch and falls through to the BadRequestException at the end.
		if (representation == ECodeRepresentation.TEXT) {

			return tokenElement.getText();

		} else if (representation == ECodeRepresentation.ANONYMIZED) {

			// The warning text comes before the anonymized content, so the download opens with the
			// manual-check notice.
			return WARNING_TEXT + TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.ANONYMIZED);

		} else if (representation == ECodeRepresentation.PREPROCESSED) {

			return TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.PREPROCESSED);

		} else if (representation == ECodeRepresentation.PREPROCESSED_ANONYMIZED) {

			return WARNING_TEXT + TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.PREPROCESSED_ANONYMIZED);
		}

		throw new BadRequestException("Unknown representation for file download.");
	}


	@Override
	protected byte[] processBinaryElement(byte[] binaryResult) throws BadRequestException {
		// Only the two anonymizing modes are refused for binaries; TEXT and PREPROCESSED return
		// the bytes unchanged.
		if (representation == ECodeRepresentation.ANONYMIZED
				|| representation == ECodeRepresentation.PREPROCESSED_ANONYMIZED) {
			throw new BadRequestException("Binary source files cannot be anonymized");
		}
		return binaryResult;
	}

	@ExportToTypeScript
	public enum ECodeRepresentation {
		TEXT,
		ANONYMIZED,
		PREPROCESSED,
		PREPROCESSED_ANONYMIZED,

	}

}
