/*
 * Supplies the configuration fields shared by the Google AI provider options and turns them into
 * completers. createCompleter wraps the subclass factory so its IOException, for instance from
 * reading credentials, surfaces as ServiceCallException. validate uses that same path to send one
 * real prompt, so configuration errors show up as a message rather than an exception.
 */
package com.melnevo.core.ai.google;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiEngineProviderOptionBase;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Provides an option to use Google AI through a Google Cloud Platform project.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class GoogleAiEngineProviderOptionBase extends AiEngineProviderOptionBase {
	private static final long serialVersionUID = 1;

	/**
	 * These public fields are serialized under the given JSON names and read directly by
	 * subclasses when they construct clients.
	 */
	@JsonProperty("project")
	@OptionFieldDescription(name = "The name of the GCP project used for billing. " +
			"The project also needs the Vertex AI API enabled. To enable, visit " +
			"https://console.cloud.google.com/apis/library/aiplatform.googleapis.com")
	public String project;

	@JsonProperty("location")
	@OptionFieldDescription(name = "The name of the GCP location used to execute the model.")
	public String location;

	@JsonProperty("model")
	@OptionFieldDescription(name = "The name of the model to use, such as 'text-bison' or 'gemini-pro'")
	public String model;

	/**
	 * Marked multiline and password because it holds a whole service account JSON; leaving it
	 * empty selects default credentials in the client.
	 */
	@JsonProperty("serviceAccount")
	@MultilineOption
	@PasswordOption
	@OptionFieldDescription(name = "The JSON description of the GCP service account to use. " +
			"Leave empty to use the default service account, which is defined by either environment variables or " +
			"the GCP machine that Melnevo runs on. The service account needs the permissions " +
			"'aiplatform.models.get' and 'aiplatform.endpoints.predict', which are for example provided by the " +
			"role 'roles/aiplatform.user' (but we recommend to create a custom role).")
	public String serviceAccount;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Returns null when the test prompt succeeds and the exception message when it fails; only
		// ServiceCallException becomes a message, so other runtime failures still propagate.
		try {
			// Simply try to request a response to some prompt to see if the connection, authentication, project,
			// location, and model are correct. We ignore the response here
			createCompleter(null).orElseThrow(() -> new AssertionError("Unexpectedly no completer was returned"))
					.complete("Hi");
		} catch (ServiceCallException e) {
			return e.getMessage();
		}
		return null;
	}

	@Override
	public Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageReporter) throws ServiceCallException {
		try {
			return Optional.of(createCompleterWithIOException(usageReporter));
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Subclasses build the concrete client here; any IOException they throw is converted by
	 * createCompleter.
	 */
	protected abstract ILlmCompleter createCompleterWithIOException(@Nullable BiConsumer<String, Long> operationReportConsumer)
			throws IOException;
}
