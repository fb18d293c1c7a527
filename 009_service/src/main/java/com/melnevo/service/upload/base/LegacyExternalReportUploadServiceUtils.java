package com.melnevo.service.upload.base;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.upload.ExternalReportUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Utility methods for the legacy external report upload service.
 */
public class LegacyExternalReportUploadServiceUtils extends ApiBase {

	private static final String MISSING_PARAMETER_ERROR = "Missing value for parameter ";
	public static final String MISSING_VERSION_PARAMETER_ERROR =
			MISSING_PARAMETER_ERROR + ExternalUploadServiceUtils.VERSION_PARAMETER_NAME +
					".";


	/**
	 * The legacy endpoints support providing query parameters in the body as well as in the query. This method
	 * collects the query parameters and adds all body parameters that are not named "report" and not larger than
	 * 1 MB. Query parameters take precedence over body parameters with the same name.
	 */
	public static Map<String, String> mergeParameters(UriInfo uri, FormDataMultiPart multiPart) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		// Only the first value of a repeated query parameter is kept.
		uri.getQueryParameters().forEach((key, value) -> parameters.put(key, value.get(0)));
		for (BodyPart part : multiPart.getBodyParts()) {
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();

			String parameterName = contentDisposition.getName();
			// Report parts and parts over 1 MB (1024 * 1024 bytes) are skipped, so large file
			// content is never read into memory as a string.
			if (parameterName.equals(ExternalUploadServiceUtils.REPORT_PARAMETER_NAME)
					|| contentDisposition.getSize() > 1024 * 1024) {
				continue;
			}

			String existingParam = parameters.get(parameterName);
			// The body part is read only when no query parameter of that name exists, which makes
			// the query value take precedence and avoids reading the part at all.
			if (existingParam == null) {
				String parameterValue = readBodyPart(part);
				parameters.put(parameterName, parameterValue);
			}
		}
		return parameters;
	}

	private static ExternalUploadServiceQueryOptions toExternalUploadServiceQueryOptions(Map<String, String> parameters) {
		ExternalUploadServiceQueryOptions options = new ExternalUploadServiceQueryOptions();

		try {
			// A malformed "t" value becomes a 400 instead of an unhandled server error.
			options.setCommit(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")));
		} catch (IllegalArgumentException e) {
			throw new BadRequestException(e);
		}
		options.setRevision(parameters.get("revision"));
		options.setRepositoryId(parameters.get("repository"));
		return options;
	}

	private static SessionBasedExternalAnalysisServiceQueryOptions toSessionBasedExternalAnalysisServiceQueryOptions(
			Map<String, String> parameters
	) {
		ExternalUploadServiceQueryOptions parentOptions = toExternalUploadServiceQueryOptions(parameters);

		String uploadMessage = parameters.get("message");
		if (uploadMessage == null) {
			// A fixed default message is used when none is given; the delegate rejects a message
			// differing from the one the session was created with.
			uploadMessage = "External analysis data upload";
		}

		return new SessionBasedExternalAnalysisServiceQueryOptions(
				parentOptions,
				uploadMessage,
				parameters.get("partition"),
				Boolean.parseBoolean(parameters.get("movetolastcommit"))
		);
	}

	public static ExternalReportUploadServiceQueryOptions toExternalReportUploadServiceQueryOptionsObject(Map<String, String> parameters) {
		SessionBasedExternalAnalysisServiceQueryOptions baseOptions =
				toSessionBasedExternalAnalysisServiceQueryOptions(parameters);

		// The format name is matched case-insensitively.
		EReportFormat format = EnumUtils.valueOfIgnoreCase(EReportFormat.class, parameters.get("format"));
		String pathPrefix = parameters.get("path-prefix");

		return new ExternalReportUploadServiceQueryOptions(
				baseOptions,
				format,
				pathPrefix
		);
	}

	/** If the exception is a {@link NotFoundException} but not due to an unknown session, then
	 * the exception will be replaced by {@link BadRequestException}. */
	public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<NotFoundException, E> notFoundToBadRequestUnlessUnknownSession() {
		return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(NotFoundException.class, (message, exception) -> {
			// Detection relies on the message text, so changing the delegate's wording for an
			// unknown session changes the status a legacy client sees.
			if (!message.contains("No session with ID")) {
				return new BadRequestException(message, exception);
			}
			return exception;
		});
	}

	/** If the exception is a {@link BadRequestException} due to a closed session, then it will be
	 * replaced by {@link InternalServerErrorException}. */
	public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<BadRequestException, E> closedSessionToInternalServerError() {
		return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(BadRequestException.class, (message, exception) -> {
			// Both substrings must appear; this matches on the message text of the delegate's
			// error.
			if (message.contains("Session") && message.contains("committed or deleted")) {
				return new InternalServerErrorException(message, exception);
			}
			return exception;
		});
	}

	/** Checks whether the given query parameter map contains a version parameter and throws a
	 * {@link BadRequestException} if not. */
	public static void requireVersionParameter(Map<String, String> parameters) {
		String version = parameters.get(ExternalUploadServiceUtils.VERSION_PARAMETER_NAME);
		// Only absence is checked; an empty value passes.
		if (version == null) {
			throw new BadRequestException(MISSING_VERSION_PARAMETER_ERROR);
		}
	}

}
