package com.melnevo.index.utils;

import com.melnevo.core.runtime.api.ProcessIdManager;

import java.time.Duration;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Detects clock drift in the system. */
public class ClockDriftDetector {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String CHANNEL = "clock-drift";
    /**
     * Differences of up to two seconds are tolerated and not logged.
     */
    private static final long THRESHOLD_MILLIS = Duration.ofSeconds(2).toMillis();

    /**
     * Establishes a listener for clock drift messages and starts sending such message every 10 minutes. All
     * processes in the system connected to the given message broker will receive the messages and log discrepancies in
     * the timestamps.
     */
    public static void setup(IMessageBroker messageBroker) {
        messageBroker.registerListener(CHANNEL, ClockDriftDetector::handleClockDriftMessage);

        // Daemon timer, so it never keeps the JVM alive; delay 0 sends the first message right
        // away.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                // format: "{processId}:{timestampInMillis}"
                messageBroker.sendMessage(CHANNEL, ProcessIdManager.getProcessId() + ":" + System.currentTimeMillis());
            }
        }, 0, Duration.ofMinutes(10).toMillis());
    }

    private static void handleClockDriftMessage(String message) {
        // Limit 2 keeps everything after the first colon in parts[1], so a process id must not
        // contain a colon.
        String[] parts = message.split(":", 2);

        String myProcessId = ProcessIdManager.getProcessId();
        String remoteProcessId = parts[0];

        // ignore our own messages as we know we're never drifting ;-)
        if (Objects.equals(myProcessId, remoteProcessId)) {
            return;
        }

        try {
            // A message without any colon has no parts[1] and throws
            // ArrayIndexOutOfBoundsException, which this catch does not handle.
            long remoteTime = Long.parseLong(parts[1]);
            // Absolute difference, so drift in either direction counts; it also includes message
            // delivery delay.
            if (Math.abs(System.currentTimeMillis() - remoteTime) > THRESHOLD_MILLIS) {
                LOGGER.error("Detected clock drift in the system between me (" + myProcessId + ") and " +
                        remoteProcessId + " of " + Math.abs(System.currentTimeMillis() - remoteTime) +
                        "ms");
            }
        } catch (NumberFormatException ignored) {
            LOGGER.warn("Malformed clock drift message received: " + message);
        }
    }
}
