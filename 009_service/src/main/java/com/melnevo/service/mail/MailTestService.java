/*
 * Sends a test HTML mail to the calling user's own address, and only callers with the
 * server-option edit permission may do so. The checks run in a fixed order: the user's address
 * first, then the SMTP options read from global storage, then the notification switch from the
 * server option index. The first check that fails ends the request with a 400 or 404 before any
 * mail server is contacted. Only when all checks pass is a MailUtils built from the loaded options
 * and asked to send.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/mail-settings/test")
public class MailTestService extends ApiBase {

	/** Sends a test e-mail to the current user using the configured mail server settings. */
	@POST
	@Operation(summary = "Send test e-mail", description = "Allows to test sending of e-mails. This will attempt to send an e-mail to the e-mail address of the current user.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The e-mail of the current user is invalid or not configured, or mail notifications are disabled"),
			@ApiResponse(responseCode = "404", description = "No mail server configured.") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void sendTestEmail() throws StorageException, MailUtils.MailException {
		// The recipient is always the caller's own stored address, and the request carries no
		// address of its own.
		String emailAddress = getUser().getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			throw new BadRequestException("The e-mail address of the current user is not configured!");
		} else if (!emailAddress.contains("@")) {
			throw new BadRequestException("The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(getGlobalStorageSystem());
		// Options that exist but have an empty host count as not configured, so the answer is 404
		// rather than a send attempt.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			throw new NotFoundException("No mail server configured. Please configure the server" + " in the Mail Server Settings.");
		}
		MailNotificationOption notificationOption = MailUtils.getNotificationOption(openGlobalIndex(ServerOptionIndex.class));
		// A configured server is not enough: with mails switched off in the notification option,
		// the request fails with 400.
		if (!notificationOption.isMailsActivated) {
			throw new BadRequestException(
					"Warning: Mail notifications are disabled, no email can be sent. Check 'Mail Notification Settings'!");
		}

		// A failure during sending propagates as the MailException declared on the method instead
		// of being mapped to a response code.
		MailUtils mailUtils = new MailUtils(mailOptions);
		mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail",
				"If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.", getGlobalStorageSystem());
	}

}
