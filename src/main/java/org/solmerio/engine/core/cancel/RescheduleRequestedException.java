package org.solmerio.engine.core.cancel;

import java.time.Instant;

/**
 * Thrown by an operation that cannot finish now and asks to be run again no earlier than a given instant.
 */
public class RescheduleRequestedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The earliest time (epoch milliseconds) at which the operation should run again. */
	public final long earliestNextScheduleTimestamp;

	/** Constructor. */
	public RescheduleRequestedException(Instant earliestNextSchedule) {
		this("Reschedule requested for " + earliestNextSchedule, earliestNextSchedule);
	}

	/** Constructor with a message explaining the reschedule. */
	public RescheduleRequestedException(String message, Instant earliestNextSchedule) {
		super(message);
		this.earliestNextScheduleTimestamp = earliestNextSchedule.toEpochMilli();
	}

	/** Constructor for a reschedule caused by the given throwable. */
	public RescheduleRequestedException(Throwable cause, Instant earliestNextSchedule) {
		super(cause.getMessage(), cause);
		this.earliestNextScheduleTimestamp = earliestNextSchedule.toEpochMilli();
	}
}
