/*
 * Sends an xray-builds-updated webhook for a project's updated builds through WebhookSender. It
 * first applies two guards, sending nothing when shadow mode is enabled or when the build list is
 * empty.
 */
package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for sending webhooks upon updating the xray build versions in a project.
 */
public final class XrayBuildsWebhookUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private XrayBuildsWebhookUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }


    /**
     * The declared StorageException can only come from the shadow-mode lookup, because delivery
     * failures are caught and logged below.
     */
    public static void triggerWebhook(ServerOptionIndex serverOptionIndex, XrayBuildsWebhookPayload payload)
            throws StorageException {
        if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
            LOGGER.info(LoggingUtils.INTERACTION, "Skipping XRay-builds webhook because shadow mode is enabled.");
            return;
        }

        // An empty list means there is nothing to report; a null list would throw a
        // NullPointerException here.
        if (payload.updatedBuilds().isEmpty()) {
            LOGGER.debug("No updated builds to send in webhook. Skipping.");
            return;
        }

        try {
            sendWebhook(serverOptionIndex, payload);
        } catch (ServiceCallException e) {
            LOGGER.error("Failed to send Xray-builds webhook.", e);
        }
    }

    private static void sendWebhook(ServerOptionIndex serverOptionIndex, XrayBuildsWebhookPayload xrayPayload)
            throws ServiceCallException {

        WebhookPayload<XrayBuildsWebhookPayload> payload = WebhookPayload.forXrayBuilds(xrayPayload);
        WebhookSender.sendWebhook(serverOptionIndex, payload);

        // Reached whenever WebhookSender returns normally, including its own early return when URL
        // or token is unset, so this message can appear without a request being sent.
        LOGGER.info(LoggingUtils.INTERACTION, "Successfully sent Xray-builds webhook for project {} with {} builds.",
                xrayPayload.projectId(), xrayPayload.updatedBuilds().size());
    }
}
