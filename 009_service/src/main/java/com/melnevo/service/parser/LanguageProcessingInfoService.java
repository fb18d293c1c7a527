/*
 * Answers, with no permission requirement, whether a language named in the URL path has shallow
 * parser support and a preprocessor. The single GET handler asks ShallowParserFactory's
 * supported-language collection and PreprocessorUtils separately, then wraps the two booleans in
 * an immutable response object that Jackson writes as JSON.
 */
package com.melnevo.service.parser;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/**
 * Returns meta information for a language
 */
@Path("api/language-info/{language}")
public class LanguageProcessingInfoService extends ApiBase {

	/**
	 * Checks whether the given language has a shallow parser and a preprocessor.
	 */
	@GET
	@Operation(summary = "Retrieve the language processing information", description = "Returns whether the given language has a shallow parser and a preprocessor.", tags = "Source Code", responses = {
			@ApiResponse(responseCode = "400", description = "Param language must be a language known to melnevo (included in our ELanguages).") })
	@RequiresNoPermission
	public LanguageProcessingInfo getLanguageProcessingInfo(
			@Parameter(description = "The name of the language that we want to check for parser support and preprocessor") @PathParam("language") ELanguage language) {
		// Support means membership in the factory's supported-language collection, and the
		// preprocessor flag is a separate lookup, so any of the four true/false combinations can
		// come back, for example {"hasShallowSupport": true, "hasPreprocessor": false}.
		return new LanguageProcessingInfo(ShallowParserFactory.getSupportedLanguages().contains(language),
				PreprocessorUtils.hasPreprocessor(language));
	}

	private static class LanguageProcessingInfo {
		private static final String HAS_SHALLOW_PARSER_SUPPORT = "hasShallowSupport", HAS_PREPROCESSOR = "hasPreprocessor";

		@JsonProperty(HAS_SHALLOW_PARSER_SUPPORT)
		public final boolean hasShallowParserSupport;

		@JsonProperty(HAS_PREPROCESSOR)
		public final boolean hasPreprocessor;

		@JsonCreator
		public LanguageProcessingInfo(
				@JsonProperty(HAS_SHALLOW_PARSER_SUPPORT) boolean hasShallowParserSupport,
				@JsonProperty(HAS_PREPROCESSOR) boolean hasPreprocessor) {
			this.hasShallowParserSupport = hasShallowParserSupport;
			this.hasPreprocessor = hasPreprocessor;
		}
	}
}
