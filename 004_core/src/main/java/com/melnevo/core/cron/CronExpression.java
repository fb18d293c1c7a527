package com.melnevo.core.cron;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Representation of a cron expression. */
public final class CronExpression {

	private static final CronParser CRON_PARSER =
			new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));

	/** The original cron expression string. */
	private final String rawExpression;

	/** The resolved execution time specification. */
	private final ExecutionTime parsedExpression;

	private CronExpression(String rawExpression, ExecutionTime parsedExpression) {
		CCSMAssert.isNotNull(rawExpression, () -> String.format("Expected \"%s\" to be not null", "rawExpression"));
		CCSMAssert.isNotNull(parsedExpression,
				() -> String.format("Expected \"%s\" to be not null", "parsedCronExpression"));

		this.rawExpression = rawExpression;
		this.parsedExpression = parsedExpression;
	}

	/** Parses the cron expression. May also be a macro. */
	public static CronExpression of(String cronExpression) {
		try {
			return parse(cronExpression);
		} catch (InvalidCronPatternException exc) {
			// Unchecked variant for callers that treat an invalid expression as a programming
			// error.
			throw new IllegalArgumentException(exc);
		}
	}

	/**
	 * Tries to parse the cron expression. May also be a macro.
	 * 
	 * @throws InvalidCronPatternException
	 *             on invalid patterns or macros
	 */
	public static CronExpression parse(String cronExpression) throws InvalidCronPatternException {
		// Leading and trailing whitespace is removed before macro lookup, so " @daily " resolves
		// like "@daily".
		cronExpression = cronExpression.strip();

		// resolve macro (example: cron expression starting with @)
		if (cronExpression.startsWith("@")) {
			ECrontabMacro crontabMacro = ECrontabMacro.valueOfSchedule(cronExpression);
			if (crontabMacro == null) {
				throw new InvalidCronPatternException(cronExpression, "Unknown cron macro");
			}

			// From here on the stored raw expression is the expanded form, so "@daily" and
			// "@midnight" compare equal.
			cronExpression = crontabMacro.getExpression();
		}

		try {
			// Only IllegalArgumentException from the parser is converted; the UNIX definition
			// expects five fields.
			return new CronExpression(cronExpression, ExecutionTime.forCron(CRON_PARSER.parse(cronExpression)));
		} catch (IllegalArgumentException e) {
			// catch any other error, e.g. "Unrecognized cron field"
			throw new InvalidCronPatternException(cronExpression, e);
		}
	}

	/** Returns the next matching date (in the given time-zone) based on this cron expression. */
	public Optional<ZonedDateTime> nextExecution(ZonedDateTime date) {
		return parsedExpression.nextExecution(date);
	}

	/** Returns the next matching date after the current time based on this cron expression. */
	public Optional<ZonedDateTime> nextExecution() {
		// Uses the current time in the zone given by DateTimeUtils.zonedNow.
		return nextExecution(DateTimeUtils.zonedNow());
	}

	/** Returns whether this cron-expression matches the given date. */
	public boolean matches(ZonedDateTime date) {
		return parsedExpression.isMatch(date);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CronExpression that = (CronExpression) o;
		// Equality uses only the raw text, so semantically equal but differently written
		// expressions are unequal.
		return Objects.equals(rawExpression, that.rawExpression);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rawExpression);
	}

	@Override
	public String toString() {
		return rawExpression;
	}
}
