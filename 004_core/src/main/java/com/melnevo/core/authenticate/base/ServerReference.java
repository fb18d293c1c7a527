/*
 * Parses and checks the comma-separated list of tool:server references held in a server
 * description's userServer option. validate first checks the syntax against a pattern built from
 * every tool's display name. It then parses the string and confirms that each named server exists
 * for its tool. parse expects validated input and splits on commas and on the first colon. A
 * string that StringUtils.isEmpty accepts is valid and yields no references.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A reference to a server, consisting of an {@link EAuthenticationTool} and its name.
 */
public record ServerReference(EAuthenticationTool authenticationTool, String serverName) {

	/**
	 * One part of a {@link ServerReference}{@code String}.
	 *
	 * The first element of OR-clause is the type, the second element is the name of the server.
	 */
	private static final String SINGLE_SERVER_PATTERN_PART = "((" + Arrays.stream(EAuthenticationTool.values()) //
			.map(EAuthenticationTool::getDisplayName) //
			.map(Pattern::quote) //
			.collect(Collectors.joining("|")) //
			+ ")" //
			+ Pattern.quote(":") //
			+ "[^,]+)"; //

	/**
	 * Matches the whole string: one reference, then any number of further ones, each after a comma
	 * with optional spaces around it; tool names match case-insensitively. With display names A
	 * and B, ' A:x , B:y ' matches, but 'A:x,' does not, because a reference must follow every
	 * comma.
	 */
	private static final Pattern USER_SERVER_PATTERN = Pattern
			.compile("\\s*(" + SINGLE_SERVER_PATTERN_PART + ")(\\s*,\\s*" + SINGLE_SERVER_PATTERN_PART + ")*\\s*",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Rejects null parts, so an unresolvable entry fails instead of producing a reference with a
	 * missing tool or name.
	 */
	public ServerReference {
		Objects.requireNonNull(authenticationTool, "authenticationTool");
		Objects.requireNonNull(serverName, "serverName");
	}

	/** @return an issues message if there is an issue, otherwise {@link Optional#empty()}. */
	public static Optional<String> validate(String referenceString, ServerOptionIndex optionIndex,
			String referenceName) throws StorageException {
		Optional<String> validationError = validateSyntax(referenceString, referenceName);
		if (validationError.isPresent()) {
			return validationError;
		}
		// Stops at the first server not among the configured names for its tool and reports only
		// that one.
		for (ServerReference server : ServerReference.parse(referenceString)) {
			if (!AuthenticationToolUtils.getServerNames(server.authenticationTool(), optionIndex)
					.contains(server.serverName())) {
				return Optional.of(referenceName + " '" + server + "' does not exist");
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	static Optional<String> validateSyntax(String referenceString, String referenceName) {
		if (StringUtils.isEmpty(referenceString)) {
			return Optional.empty();
		}
		if (!USER_SERVER_PATTERN.matcher(referenceString).matches()) {
			return Optional.of(referenceName + " must be a comma separated list of <servertype>:<servername>, "
					+ "where <servertype> is one of " + Arrays.stream(EAuthenticationTool.values())
							.map(EAuthenticationTool::getDisplayName).collect(Collectors.joining(", ")));
		}
		return Optional.empty();
	}

	/**
	 * Parses referenced servers into a list. Assumes that the {@code referenceString} was properly validated.
	 */
	public static List<ServerReference> parse(String referenceString) {
		if (StringUtils.isEmpty(referenceString)) {
			return Collections.emptyList();
		}
		List<ServerReference> result = new ArrayList<>();
		// Each entry is trimmed as a whole, and the split limit of two keeps later colons in the
		// server name: 'A:srv:1 , B: y' gives (A, 'srv:1') and (B, ' y').
		String[] authenticatorParts = referenceString.split(",");
		for (String authenticatorString : authenticatorParts) {
			String[] parts = authenticatorString.trim().split(":", 2);
			// An unknown tool name throws IllegalArgumentException, which is why callers validate
			// first.
			EAuthenticationTool tool = EAuthenticationTool.byDisplayName(parts[0])
					.orElseThrow(() -> new IllegalArgumentException("Could not find authentication tool: " + parts[0]));
			result.add(new ServerReference(tool, parts[1]));
		}
		return result;
	}

	@Override
	public String toString() {
		return authenticationTool + ":" + serverName;
	}
}
