/*
 * Acts as a JAX-WS SOAP handler that measures each inbound Polarion message and warns when it
 * reaches a size threshold. handleMessage lets outbound messages through untouched and passes
 * inbound ones to logResponseIfLarge. That method serializes the message to count its bytes and
 * logs a warning on the interaction marker, adding the full body at debug level. The threshold
 * comes from a system property, defaulting to "1 MiB", and is read and parsed once when the class
 * loads. Every handler callback returns true, so message processing always continues.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import static java.lang.Boolean.TRUE;
import static org.solmerio.engine.core.logging.LoggingUtils.INTERACTION;
import static org.solmerio.lib.commons.filesystem.ByteUnit.BYTES;

import com.melnevo.core.log.interaction.InteractionLogMessage;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Takes a peek into the {@link SOAPMessage} and logs if it is a big response.
 */
class PolarionLogHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * The raw text is kept alongside the parsed value so the warning can show the threshold as it
     * was configured.
     */
    private static final String RESPONSE_SIZE_WARNING_THRESHOLD =
            System.getProperty("com.melnevo.polarion.response_size_warning_threshold", "1 MiB");

    /**
     * Parsed in the static initializer, so an unparsable property value fails when the class loads
     * rather than per message.
     */
    private static final long PARSED_RESPONSE_SIZE_WARNING_THRESHOLD =
            ByteUnit.parseUnitMeasurementAs(RESPONSE_SIZE_WARNING_THRESHOLD, BYTES);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public Set<QName> getHeaders() {
        // The handler processes no SOAP headers itself.
        return Collections.emptySet();
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // only log incoming responses
        boolean isOutbound = TRUE.equals(context.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY));
        // Outbound requests are not measured.
        if (isOutbound) {
            return true;
        }
        logResponseIfLarge(context);
        return true;
    }

    private static void logResponseIfLarge(SOAPMessageContext context) {
        try {
            SOAPMessage message = context.getMessage();
            if (message == null) {
                return;
            }
            // The size is that of the re-serialized message, not necessarily the bytes received on
            // the wire.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            message.writeTo(baos);
            long responseSize = baos.size();
            // The comparison is inclusive, so a response exactly at the threshold also triggers
            // the warning.
            if (responseSize >= PARSED_RESPONSE_SIZE_WARNING_THRESHOLD) {
                Object targetUrl = context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                // For example, a 2,097,152-byte response is reported as 2048 KiB.
                String logMessage = "Response size (%d KiB) exceeded configured threshold (%s)".formatted(BYTES.toKibiBytes(responseSize), RESPONSE_SIZE_WARNING_THRESHOLD);
                LOGGER.warn(INTERACTION, new InteractionLogMessage(logMessage, String.valueOf(targetUrl), ""));
                // The guard avoids building a string of the whole response body unless debug
                // output is enabled.
                if (LOGGER.isDebugEnabled()) {
                    String debugLogMessage = logMessage + "\nResponse=" + baos.toString(StandardCharsets.UTF_8);
                    LOGGER.debug(new InteractionLogMessage(debugLogMessage, String.valueOf(targetUrl), ""));
                }
            }
        } catch (SOAPException | IOException e) {
            // A measuring failure is only logged at debug level; handleMessage still returns true.
            LOGGER.debug("Failed to measure SOAP response size for logging", e);
        }
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Fault messages pass through without being measured.
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // Ignore
    }
}
