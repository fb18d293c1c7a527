/*
 * Models a three-state toggle as three shared instances wrapping a private enum, and the private
 * constructor means no other instances exist. Names map back to those instances through fromName,
 * which delegates to fromEnum. isEnabled resolves the automatic state with a criterion supplied by
 * the caller. Jackson writes each instance as its bare state name through
 * AutoToggleOptionSerializer.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Either an enabled, disabled, or automatic option toggle. The automatic option allows to make feature toggle
 * decisions based on different criteria by calling {@link #isEnabled(boolean)}
 */
@JsonSerialize(using = AutoToggleOptionSerializer.class)
public final class AutoToggleOption {

	@ExportToTypeScript
	private enum EAutoToggleOptionState {
		ENABLED,
		DISABLED,
		AUTOMATIC
	}

	public static final AutoToggleOption ENABLED = new AutoToggleOption(EAutoToggleOptionState.ENABLED);
	public static final AutoToggleOption DISABLED = new AutoToggleOption(EAutoToggleOptionState.DISABLED);
	public static final AutoToggleOption AUTOMATIC = new AutoToggleOption(EAutoToggleOptionState.AUTOMATIC);

	private final EAutoToggleOptionState state;

	private AutoToggleOption(EAutoToggleOptionState state) {
		this.state = state;

	}

	public static AutoToggleOption fromName(String name) {
		// Enum.valueOf matches names exactly, so "enabled" in lowercase throws
		// IllegalArgumentException and a null name throws NullPointerException.
		EAutoToggleOptionState state = EAutoToggleOptionState.valueOf(name);
		return fromEnum(state);
	}

	private static AutoToggleOption fromEnum(EAutoToggleOptionState state) {
		// Returning the shared constants keeps instances canonical, so comparing options with ==
		// is reliable.
		return switch (state) {
		case ENABLED -> ENABLED;
		case DISABLED -> DISABLED;
		case AUTOMATIC -> AUTOMATIC;
		};
	}

	public boolean isEnabled(boolean whenAutomatic) {
		return switch (state) {
		case ENABLED -> true;
		case DISABLED -> false;
		// For AUTOMATIC the caller's criterion decides the result, so isEnabled(false) returns
		// false.
		case AUTOMATIC -> whenAutomatic;
		};
	}

	@Override
	public String toString() {
		return state.name();
	}

	public String name() {
		return state.name();
	}
}
