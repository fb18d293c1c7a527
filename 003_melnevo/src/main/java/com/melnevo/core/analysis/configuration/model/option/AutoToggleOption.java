package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The preference to enable or disable a checkbox automatically.
 */
@JsonSerialize(using = AutoToggleOptionSerializer.class)
public final class AutoToggleOption {

	private final EAutoToggleOptionState state;

	/**
	 * Private, so the three constants below are the only instances and can be compared by
	 * identity.
	 */
	private AutoToggleOption(EAutoToggleOptionState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		// Gives the enum name, which is also what fromName accepts, so the string form parses
		// back.
		return state.name();
	}

	public String name() {
		return state.name();
	}

	/** The state of this option. */
	@ExportToTypeScript
	private enum EAutoToggleOptionState {
		/** If the field should always be enabled. */
		ENABLED,
		/** If the field should always be disabled. */
		DISABLED,
		/** If the field is controlled by some automatic processing. */
		AUTOMATIC
	}

	/** Indicates that the checkbox has been enabled. */
	public static final AutoToggleOption ENABLED = new AutoToggleOption(EAutoToggleOptionState.ENABLED);
	/** Indicates that the checkbox has been disabled. */
	public static final AutoToggleOption DISABLED = new AutoToggleOption(EAutoToggleOptionState.DISABLED);
	/** Indicates that the checkbox is controlled by automatic processing. */
	public static final AutoToggleOption AUTOMATIC = new AutoToggleOption(EAutoToggleOptionState.AUTOMATIC);

	/** Resolves the option from the name. */
	public static AutoToggleOption fromName(String name) {
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name or
		// NullPointerException for null.
		return fromEnum(EAutoToggleOptionState.valueOf(name));
	}

	private static AutoToggleOption fromEnum(EAutoToggleOptionState state) {
		// Maps back to the shared constants instead of creating a new instance.
		return switch (state) {
			case ENABLED -> ENABLED;
			case DISABLED -> DISABLED;
			case AUTOMATIC -> AUTOMATIC;
		};
	}

	/**
	 * @param whenAutomatic If automatic, will use this boolean.
	 * @return If the checkbox is enabled given the provided automatic flag.
	 */
	public boolean isEnabled(boolean whenAutomatic) {
		// Only AUTOMATIC depends on the argument; the other two states ignore it.
		return switch (state) {
			case ENABLED -> true;
			case DISABLED -> false;
			case AUTOMATIC -> whenAutomatic;
		};
	}

}
