package com.melnevo.core.cron;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** @see CronExpression */
public enum ECrontabMacro {
	/**
	 * YEARLY and ANNUALLY, and DAILY and MIDNIGHT, map to the same expression, so their parsed
	 * forms are equal.
	 */
	YEARLY("@yearly", "0 0 1 1 *"),
	ANNUALLY("@annually", "0 0 1 1 *"),
	MONTHLY("@monthly", "0 0 1 * *"),
	WEEKLY("@weekly", "0 0 * * 0"),
	DAILY("@daily", "0 0 * * *"),
	HOURLY("@hourly", "0 * * * *"),
	MIDNIGHT("@midnight", "0 0 * * *");

	private final String macro;
	private final String expression;

	ECrontabMacro(String macro, String expression) {
		CCSMAssert.isNotNull(macro);
		CCSMAssert.isNotNull(expression);

		this.macro = macro;
		this.expression = expression;
	}

	/**
	 * Returns the {@link ECrontabMacro} of the given macro string.
	 * Returns {@code null} if no enum entry with the give macro exists.
	 */
	public static ECrontabMacro valueOfSchedule(String schedule) {
		// Linear scan with exact, case-sensitive matching, so "@Daily" is not found.
		for (ECrontabMacro eCrontabMacro : values()) {
			if (eCrontabMacro.macro.equals(schedule)) {
				return eCrontabMacro;
			}
		}
		return null;
	}

	/** Actual crontab expression. */
	public String getExpression() {
		return expression;
	}

	/** The macro name, e.g. "@daily". */
	public String getMacro() {
		return macro;
	}
}
