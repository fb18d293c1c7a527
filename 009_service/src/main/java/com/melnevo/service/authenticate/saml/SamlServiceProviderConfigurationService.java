/*
 * Serves SAML service provider metadata XML, built by
 * SamlUtils.createServiceProviderConfiguration, so that an identity provider can be configured,
 * and renews the provider's certificate. The metadata comes either from a SamlAuthenticationOption
 * stored in the global ServerOptionIndex or from one posted in the request body. Both
 * stored-option endpoints resolve the option through getSamlAuthenticationOption, which raises
 * NotFoundException when no SAML option exists, and map StorageException to BadRequestException.
 * The edit endpoint instead turns failures into a placeholder result with a hint. Every metadata
 * XML embeds the same service location URL, derived from the "api/auth/saml/authenticate" redirect
 * URI.
 */
package com.melnevo.service.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlCertificateRefreshTrigger;
import com.melnevo.core.authenticate.saml.SamlUtils;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.authenticate.SsoAuthenticationServiceBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * REST API to access and edit the SAML service provider configuration using the {@link SamlUtils} class.
 */
@Path("api/auth/saml/sp-configuration")
public class SamlServiceProviderConfigurationService extends SsoAuthenticationServiceBase {

	/**
	 * Open to callers without a login; the option name is the only input, and the XML is sent as
	 * UTF-free raw bytes from StringUtils.stringToBytes with an XML content type.
	 */
	@GET
	@Operation(
			summary = "Returns the configuration of the service provider that is stored at the named option.",
			description = "This is meant to simplify the configuration of the identity provider.", responses = {
			@ApiResponse(responseCode = "200", description = "Metadata XML",
					content = @Content(mediaType = MediaType.APPLICATION_XML)),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found")
	})
	@RequiresNoLogin
	@Produces(MediaType.APPLICATION_XML)
	public Response getStoredServiceProviderConfiguration(@QueryParam("name") String name) {
		try {
			// Throws NotFoundException (404) before any XML is built if the name does not resolve
			// to a SAML option.
			SamlAuthenticationOption samlAuthenticationOption = getSamlAuthenticationOption(name);

			List<String> hints = new ArrayList<>();
			String xml = SamlUtils.createServiceProviderConfiguration(samlAuthenticationOption,
					determineServiceLocationUrl(), hints);
			return Response.ok(StringUtils.stringToBytes(xml), MediaType.APPLICATION_XML_TYPE).build();
		} catch (StorageException e) {
			// Storage failures, from the option lookup or from building the service location URL,
			// surface as 400 responses.
			throw new BadRequestException(e);
		}
	}

	/**
	 * Unlike the metadata GET, this changes stored state and needs the
	 * ACCESS_ADMINISTRATIVE_SERVICES global permission.
	 */
	@POST
	@Path("certificate/generate")
	@Operation(summary = "Generate Service Provider certificate",
			description = "Generates a new certificate for the service provider stored at the named option.", responses = {
			@ApiResponse(responseCode = "200", description = "Whether the certificate could be updated",
					content = @Content(schema = @Schema(implementation = boolean.class),
							mediaType = MediaType.APPLICATION_JSON)),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public boolean regenerateStoredServiceProviderCertificate(@QueryParam("name") String name) {
		try {
			// Called only for its check: it throws NotFoundException for an unknown or non-SAML
			// name, so renewal is never attempted for such a name.
			getSamlAuthenticationOption(name);
			// Receives the bare name, not the "server:" key, and its boolean result is returned as
			// the JSON response body.
			return SamlCertificateRefreshTrigger.renewSamlCertificate(name, getIndexLayer(), true);
		} catch (StorageException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * A missing option comes back as null, and instanceof is false for null, so absent options and
	 * options of another type both end in NotFoundException.
	 */
	private SamlAuthenticationOption getSamlAuthenticationOption(String name) throws StorageException {
		IOption option =
				openGlobalIndex(ServerOptionIndex.class).getOption(buildSamlAuthenticationOptionKey(name));
		if (option instanceof SamlAuthenticationOption) {
			return (SamlAuthenticationOption) option;
		}
		throw new NotFoundException("No SAML configuration of this name found: " + name);
	}

	/**
	 * For example, the name "corp" gives the key "server:corp"; a null name gives "server:null"
	 * through string concatenation.
	 */
	private static String buildSamlAuthenticationOptionKey(String name) {
		return "server:" + name;
	}

	/**
	 * Previews metadata for an option that may not be saved yet, submitted in the body.
	 */
	@POST
	@Operation(
			summary = "Returns the configuration of the service provider that is passed to this service.",
			description = "This is meant to simplify the configuration of the identity provider.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public SamlServiceProviderConfiguration getEditedServiceProviderConfiguration(
			@QueryParam("name") String name, SamlAuthenticationOption option) {
		// Filled by createServiceProviderConfiguration and returned with the XML, so the
		// administrator sees its notes.
		List<String> hints = new ArrayList<>();
		try {
			IOption existingOption =
					openGlobalIndex(ServerOptionIndex.class).getOption(buildSamlAuthenticationOptionKey(name));
			// If an option is already stored under this name, it is merged into the submitted one
			// before the XML is built; with no stored option, the submitted option is used alone.
			if (existingOption != null) {
				option.integrateExistingOption(existingOption);
			}
			return new SamlServiceProviderConfiguration(
					SamlUtils.createServiceProviderConfiguration(option, determineServiceLocationUrl(), hints),
					hints);
		} catch (BadRequestException | StorageException e) {
			// Errors are not thrown to the caller: the response holds "<missing>" as XML and one
			// hint carrying the exception message.
			return new SamlServiceProviderConfiguration("<missing>",
					Collections.singletonList("Failed to create metadata: " + e.getMessage()));
		}
	}

	private String determineServiceLocationUrl() throws StorageException {
		// Can throw StorageException, which each caller handles in its own way.
		return createRedirectUri("api/auth/saml/authenticate").toString();
	}

	/**
	 * Service provider metadata configuration.
	 */
	public static class SamlServiceProviderConfiguration {

		/** Hints on specific issues the administrator might need to pay attention to */
		@JsonProperty("hints")
		private final List<String> hints = new ArrayList<>();

		/** The actual Metadata XML */
		@JsonProperty("metadataXml")
		private final String metadataXml;

		/**
		 * The hints are copied into this object's own list, so later changes to the caller's list
		 * do not reach it.
		 */
		private SamlServiceProviderConfiguration(String metadataXml, List<String> hints) {
			this.metadataXml = metadataXml;
			this.hints.addAll(hints);
		}

	}

}
