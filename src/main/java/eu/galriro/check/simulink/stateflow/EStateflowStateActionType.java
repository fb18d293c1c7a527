package eu.galriro.check.simulink.stateflow;

import java.util.Optional;

/**
 * The basic action types of a Stateflow state, in the order they should be declared in a state
 * label (entry, during, exit). Each type has a long and a short keyword.
 */
public enum EStateflowStateActionType {

	/** The entry action ({@code entry}, {@code en}). */
	ENTRY("entry", "en"),

	/** The during action ({@code during}, {@code du}). */
	DURING("during", "du"),

	/** The exit action ({@code exit}, {@code ex}). */
	EXIT("exit", "ex");

	/** The long keyword. */
	private final String keyword;

	/** The short keyword. */
	private final String shortKeyword;

	EStateflowStateActionType(String keyword, String shortKeyword) {
		this.keyword = keyword;
		this.shortKeyword = shortKeyword;
	}

	/** Returns the action type with the given long or short keyword, if there is one. */
	public static Optional<EStateflowStateActionType> fromString(String text) {
		for (EStateflowStateActionType type : values()) {
			if (type.keyword.equals(text) || type.shortKeyword.equals(text)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
