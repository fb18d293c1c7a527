package com.melnevo.core.option;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.cron.InvalidCronPatternException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for option fields annotated with {@link ScheduleOption}.
 * <p>
 * A {@link ScheduleOption} on a string field takes the field's value as cron expression (macros such as
 * {@code @midnight} are allowed); an empty value schedules nothing. On a boolean field the field enables the
 * {@link ScheduleOption#schedule() schedule given in the annotation}. If {@link ScheduleOption#enablementOption()} is
 * set, the boolean field of that name must be {@code true} as well.
 */
public class ScheduleOptionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private ScheduleOptionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the trigger classes of all server options whose schedule matches the given time, keyed by the name of
	 * the option that schedules them.
	 *
	 * @param currentTimeMillis The time to check the schedules against, in milliseconds.
	 */
	public static SetMap<String, Class<? extends OptionScheduledTriggerBase>> getOptionScheduledTriggers(
			long currentTimeMillis, IndexLayer indexLayer) throws StorageException {
		return getOptionScheduledClasses(currentTimeMillis, indexLayer, ScheduleOption::triggerClass,
				OptionScheduledTriggerBase.class);
	}

	/**
	 * Returns the runnable classes of all server options whose schedule matches the given time, keyed by the name of
	 * the option that schedules them.
	 *
	 * @param currentTimeMillis The time to check the schedules against, in milliseconds.
	 */
	public static SetMap<String, Class<? extends OptionScheduledRunnable>> getOptionScheduledRunnables(
			long currentTimeMillis, IndexLayer indexLayer) throws StorageException {
		return getOptionScheduledClasses(currentTimeMillis, indexLayer, ScheduleOption::runnableClass,
				OptionScheduledRunnable.class);
	}

	/**
	 * Returns the classes that the {@link ScheduleOption}s of all server options name through the given annotation
	 * member and whose schedule matches the given time, keyed by option name. The class {@code none} (the member's
	 * default) names nothing.
	 */
	private static <T> SetMap<String, Class<? extends T>> getOptionScheduledClasses(long currentTimeMillis,
			IndexLayer indexLayer, Function<ScheduleOption, Class<? extends T>> scheduledClass, Class<T> none)
			throws StorageException {
		ZonedDateTime time = DateTimeUtils.atZone(currentTimeMillis);
		Map<String, IOption> options = ServerOptionRegistry.getInstance().getOptions(
				ServerOptionRegistry.SERVER_OPTION_CATEGORY, indexLayer.openGlobalIndex(ServerOptionIndex.class));

		SetMap<String, Class<? extends T>> result = new SetMap<>();
		for (Map.Entry<String, IOption> option : options.entrySet()) {
			for (Field field : FieldUtils.getFieldsListWithAnnotation(option.getValue().getClass(),
					ScheduleOption.class)) {
				ScheduleOption annotation = field.getAnnotation(ScheduleOption.class);
				if (scheduledClass.apply(annotation) == none) {
					continue;
				}
				String schedule = getEnabledSchedule(option.getValue(), field, annotation);
				if (schedule == null) {
					continue;
				}
				try {
					if (CronExpression.parse(schedule).matches(time)) {
						result.add(option.getKey(), scheduledClass.apply(annotation));
					}
				} catch (InvalidCronPatternException e) {
					LOGGER.warn("Invalid schedule '{}' in option {}, field {}", schedule, option.getKey(),
							field.getName(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Validates the schedules in all {@link ScheduleOption} string fields of the given option.
	 *
	 * @return An error message for the first invalid schedule, or {@code null} if all schedules are valid.
	 */
	public static @Nullable String validateScheduleOptions(IOption option) {
		for (Field field : FieldUtils.getFieldsListWithAnnotation(option.getClass(), ScheduleOption.class)) {
			Object value = readField(field, option);
			if (!(value instanceof String schedule) || schedule.isBlank()) {
				continue;
			}
			try {
				CronExpression.parse(schedule);
			} catch (InvalidCronPatternException e) {
				return "Invalid schedule '" + schedule + "' for field " + field.getName() + ": " + e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Returns the schedule of the given annotated field of the option, or {@code null} if the field does not schedule
	 * anything (empty schedule, or disabled by the field itself or by the enablement option).
	 */
	private static @Nullable String getEnabledSchedule(IOption option, Field field, ScheduleOption annotation) {
		if (!annotation.enablementOption().isEmpty()
				&& !Boolean.TRUE.equals(readField(FieldUtils.getField(option.getClass(), annotation.enablementOption(),
						true), option))) {
			return null;
		}
		Object value = readField(field, option);
		if (value instanceof Boolean enabled) {
			if (!enabled) {
				return null;
			}
			value = annotation.schedule();
		}
		if (!(value instanceof String schedule) || schedule.isBlank()) {
			return null;
		}
		return schedule;
	}

	/** Reads the value of the given field of the option, regardless of the field's visibility. */
	private static @Nullable Object readField(Field field, IOption option) {
		try {
			return FieldUtils.readField(field, option, true);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not read option field " + field, e);
		}
	}
}
