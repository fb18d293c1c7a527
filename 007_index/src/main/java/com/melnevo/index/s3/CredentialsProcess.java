/*
 * Builds a command line that runs a base command with user-declared environment variables placed
 * before it. readFromServerOptions takes the base command from a JVM system property and the
 * variables from server options, then calls the constructor. The constructor rejects any variable
 * whose name or value is empty or holds a character outside letters, digits, dot, minus and
 * underscore. createCommand then joins the stored pairs and the base command into one string.
 */
package com.melnevo.index.s3;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.aws.AwsCredentialProcessVariableDefinition;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class CredentialsProcess {

	/**
	 * Matches any single character outside the allowed set, so each find() yields one offending
	 * character.
	 */
	private static final Pattern FORBIDDEN_CHARACTER_PATTERN = Pattern.compile("[^a-zA-Z0-9\\-._]");
	private static final String ALLOWED_CHARACTERS_HINT = """
			Allowed characters are [A-Za-z0-9] and the characters "." (dot), "-" (minus), and "_" (underscore).""";

	/**
	 * The base command to execute.
	 */
	private final String baseCommand;

	/**
	 * The environment variables that will be set for the base command.
	 */
	private final UnmodifiableMap<String, String> environmentVariables;

	/** Name of the JVM property defining the base command. */
	public static final String CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME = "com.melnevo.s3.credentials-process-command";

	@VisibleForTesting
	CredentialsProcess(String baseCommand, UnmodifiableMap<String, String> environmentVariables) throws ProjectConfigurationException {
		// Validation runs before any field is assigned, so an instance never holds a variable with
		// an empty or forbidden name or value.
		for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
			checkValidEnvironmentVariable(entry);
		}
		this.baseCommand = baseCommand;
		this.environmentVariables = environmentVariables;
	}

	private static void checkValidEnvironmentVariable(Map.Entry<String, String> keyToValue) throws ProjectConfigurationException {
		String key = keyToValue.getKey();
		checkValidKey(key);
		checkValidValue(keyToValue.getValue(), key);
	}

	private static void checkValidKey(String key) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(key)) {
			throw new ProjectConfigurationException("Empty string is not allowed for environment variable name!");
		}
		// For a key such as "MY VAR$", both the space and the dollar sign are collected and
		// reported together in one exception.
		String illegalCharactersInKey = getIllegalCharactersList(key);
		if (!StringUtils.isEmpty(illegalCharactersInKey)) {
			throw new ProjectConfigurationException(
					("Illegal character(s) %s in environment variable %s! " + ALLOWED_CHARACTERS_HINT)
							.formatted(illegalCharactersInKey, key));
		}
	}

	private static void checkValidValue(String value, String key) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Empty string is not allowed for value of environment variable %s!".formatted(key));
		}
		String illegalCharactersInValue = getIllegalCharactersList(value);
		if (!StringUtils.isEmpty(illegalCharactersInValue)) {
			throw new ProjectConfigurationException(("Illegal character(s) %s in value for environment variable %s! " +
					ALLOWED_CHARACTERS_HINT).formatted(illegalCharactersInValue, key));
		}
	}

	/**
	 * Returns null when every character is allowed, which callers treat as no violation. Offending
	 * characters go through a HashSet, so each is reported once and the order in the message is
	 * not fixed.
	 */
	private static @Nullable String getIllegalCharactersList(String input) {
		Matcher matcher = FORBIDDEN_CHARACTER_PATTERN.matcher(input);
		Set<String> illegalCharacters = new HashSet<>();
		while (matcher.find()) {
			illegalCharacters.add(matcher.group());
		}
		if (illegalCharacters.isEmpty()) {
			return null;
		}
		return "[%s]".formatted(
				illegalCharacters.stream()
						.map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", "))
		);
	}

	public static @NonNull CredentialsProcess readFromServerOptions(ServerOptionIndex index) throws StorageException, ProjectConfigurationException {
		String baseCommand = System.getProperty(CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME);

		// Only the JVM property supplies the base command; server options cannot set it.
		if (baseCommand == null) {
			throw new ProjectConfigurationException(
					String.format("The JVM property \"%s\" must be set if \"%s\" is enabled", CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME,
							"Use Credentials Process"));
		}
		// Collectors.toMap throws IllegalStateException if two variable definitions share the same
		// name.
		Map<String, String> variables = ServerOptionRegistry.getServerMultiOptionAll("aws.credentials.process.variable", index)
										   .values().stream().map(o -> (AwsCredentialProcessVariableDefinition) o)
										   .collect(Collectors.toMap(v -> v.name, v -> v.value));

		return new CredentialsProcess(baseCommand, CollectionUtils.asUnmodifiable(variables));
	}

	/**
	 * Constructs the full command string including environment variables declared by the user.
	 */
	public String createCommand() {
		// Values are wrapped in double quotes, and validation has already kept quotes and spaces
		// out of them. Pair order follows the map's iteration order.
		String variableString = environmentVariables.entrySet().stream()
										.map(e -> String.format("%s=\"%s\"", e.getKey(), e.getValue()))
										.collect(Collectors.joining(" "));

		// With REGION=eu-west-1 and base command "fetch-creds", the result is REGION="eu-west-1"
		// fetch-creds. With no variables it is the base command with a leading space.
		return String.format("%s %s", variableString, baseCommand);
	}
}
