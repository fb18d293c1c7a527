/*
 * An Axis handler that checks the response in each message context it is invoked with against a
 * byte threshold, which is read from a system property (default "1 MiB") and parsed once. A
 * response whose content length reaches that threshold is logged as an interaction warning with
 * its size in KiB, the threshold text and the request SOAP. At debug level, a second entry also
 * carries the response SOAP.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.melnevo.core.log.interaction.InteractionLogMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Logs received SOAP responses whose size reaches the configured threshold. The warning is logged
 * with the request; at debug level the response is logged as well.
 */
/* package */ class PolarionLogHandler extends BasicHandler {

	private static final long serialVersionUID = 1;

	private static final String RESPONSE_SIZE_WARNING_THRESHOLD = System.getProperty(
			"com.melnevo.polarion.response_size_warning_threshold",
			"1 MiB");

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void invoke(MessageContext msgContext) throws AxisFault {
		if (msgContext.getResponseMessage() != null && msgContext.getResponseMessage().getSOAPPart() != null) {
			logResponseMessage(msgContext);
		}
	}

	/**
	 * Static fields initialize in textual order, so this must stay below the property lookup, or
	 * it would parse null.
	 */
	private static final long PARSED_RESPONSE_SIZE_WARNING_THRESHOLD = ByteUnit.parseUnitMeasurementAs(
			RESPONSE_SIZE_WARNING_THRESHOLD,
			ByteUnit.BYTES);

	/**
	 * Use this mechanism to prevent huge logs by default but enables you to debug when needed.
	 */
	private static void logResponseMessage(MessageContext msgContext) throws AxisFault {
		Message responseMessage = msgContext.getResponseMessage();
		long responseSize = responseMessage.getContentLength();

		// Uses >=, so a response of exactly 1 MiB (1048576 bytes) already warns.
		if (responseSize >= PARSED_RESPONSE_SIZE_WARNING_THRESHOLD) {
			String message = "Response size (%d KiB) exceeded configured threshold (%s)\nRequest=%s".formatted(
					ByteUnit.BYTES.toKibiBytes(responseSize),
					RESPONSE_SIZE_WARNING_THRESHOLD,
					msgContext.getRequestMessage().getSOAPPartAsString());
			// String.valueOf turns a missing transport URL into "null" rather than failing.
			String targetUrl = String.valueOf(msgContext.getProperty(MessageContext.TRANS_URL));
			LOGGER.warn(LoggingUtils.INTERACTION, new InteractionLogMessage(message, targetUrl, ""));

			// The check skips serializing the response SOAP when debug output would be discarded.
			if (LOGGER.isDebugEnabled()) {
				String debugLogMessage = message + "\nResponse=" + responseMessage.getSOAPPartAsString();
				LOGGER.debug(new InteractionLogMessage(debugLogMessage, targetUrl, ""));
			}
		}
	}

}
