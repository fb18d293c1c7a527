package org.solmerio.engine.core.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Appender on the root logger that collects the log events of a thread between {@link #init()} and
 * {@link #getLogEvents()}, e.g. the events logged while a job runs. Tasks of executors wrapped with
 * {@link #wrap(ExecutorService)} add their events to the collection of the thread that submitted them.
 */
public class MelnevoLogAppender extends AbstractAppender {

	/** The name of the appender in the log4j configuration. */
	static final String NAME = "MelnevoLogAppender";

	/** The events collected for the current thread, or {@code null} if the thread collects none. */
	private static final ThreadLocal<@Nullable List<LogEvent>> COLLECTED_EVENTS = new ThreadLocal<>();

	private MelnevoLogAppender() {
		super(NAME, null, null, true, Property.EMPTY_ARRAY);
	}

	/** Collects the given event if the current thread collects events. */
	@Override
	public void append(LogEvent event) {
		List<LogEvent> events = COLLECTED_EVENTS.get();
		if (events != null) {
			events.add(event.toImmutable());
		}
	}

	/**
	 * Starts a new collection of log events for the current thread; events collected before are dropped.
	 */
	public static void init() {
		register();
		COLLECTED_EVENTS.set(Collections.synchronizedList(new ArrayList<>()));
	}

	/** Returns the events collected for the current thread since {@link #init()} (empty without init). */
	public static UnmodifiableList<LogEvent> getLogEvents() {
		List<LogEvent> events = COLLECTED_EVENTS.get();
		if (events == null) {
			return CollectionUtils.emptyList();
		}
		synchronized (events) {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(events));
		}
	}

	/** Returns the collected events (see {@link #getLogEvents()}) of level WARN or more severe. */
	public static List<LogEvent> getErrorsAndWarnings() {
		return CollectionUtils.filter(getLogEvents(), event -> event.getLevel().isMoreSpecificThan(Level.WARN));
	}

	/**
	 * Wraps the executor service so that each task adds its log events to the collection of the thread that
	 * submitted it (if that thread collects events, see {@link #init()}).
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new AbstractExecutorService() {

			@Override
			public void execute(Runnable command) {
				List<LogEvent> submitterEvents = COLLECTED_EVENTS.get();
				executorService.execute(() -> {
					List<LogEvent> previousEvents = COLLECTED_EVENTS.get();
					COLLECTED_EVENTS.set(submitterEvents);
					try {
						command.run();
					} finally {
						COLLECTED_EVENTS.set(previousEvents);
					}
				});
			}

			@Override
			public void shutdown() {
				executorService.shutdown();
			}

			@Override
			public List<Runnable> shutdownNow() {
				return executorService.shutdownNow();
			}

			@Override
			public boolean isShutdown() {
				return executorService.isShutdown();
			}

			@Override
			public boolean isTerminated() {
				return executorService.isTerminated();
			}

			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
				return executorService.awaitTermination(timeout, unit);
			}
		};
	}

	/**
	 * Adds this appender to the root logger of the current log4j configuration, unless it is there already (a
	 * reconfiguration of log4j drops it).
	 */
	static synchronized void register() {
		if (!(LogManager.getContext(false) instanceof LoggerContext context)) {
			return;
		}
		Configuration configuration = context.getConfiguration();
		LoggerConfig rootLogger = configuration.getRootLogger();
		if (rootLogger.getAppenders().containsKey(NAME)) {
			return;
		}
		MelnevoLogAppender appender = new MelnevoLogAppender();
		appender.start();
		configuration.addAppender(appender);
		rootLogger.addAppender(appender, null, null);
		context.updateLoggers();
	}
}
