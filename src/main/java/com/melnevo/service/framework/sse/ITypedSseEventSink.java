package com.melnevo.service.framework.sse;

/**
 * A stream of server-sent events to one client, each event carrying one value of type {@code T}.
 *
 * @param <T>
 *            the type of the values sent as events.
 */
public interface ITypedSseEventSink<T> {

	/** Sends the given value as the next event; does nothing once the sink is closed. */
	void send(T value);

	/** Ends the stream. */
	void close();

	/** Sends an error event with the given message and ends the stream. */
	void closeWithError(String errorMessage);

	/** Whether the stream was ended, by this side or because the client disconnected. */
	boolean isClosed();
}
