/*
 * Builds one Jakarta Mail session from stored SMTP options and sends HTML mails as a
 * multipart/alternative message with a plain-text part and an HTML part. The usual path starts at
 * createMailUtils, which loads SmtpServerOptions from the global storage and constructs the
 * instance. The public sendHtmlMail then reads the notification and custom-template options from
 * the server option index and returns quietly when mails are deactivated. Otherwise it wraps the
 * content in the configured header and footer, builds the message and hands it to Transport. Mail
 * API failures are rethrown as MailException with the subject and recipients in the text.
 */
package com.melnevo.core.mail;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for mail transmission.
 */
public class MailUtils {

	/** Timeout for the various mail operations. */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/** The Java mail session to use. */
	private final Session session;

	/** The mail options. */
	private final SmtpServerOptions mailOptions;

	/** Constructor */
	public MailUtils(SmtpServerOptions mailOptions) {
		this.mailOptions = mailOptions;
		// The session is built once here and reused for every mail sent through this instance; its
		// properties are fixed at construction.
		this.session = createSession(mailOptions);
	}

	/**
	 * Creates a mail session using the given SMTP options.
	 */
	private static Session createSession(final SmtpServerOptions mailOptions) {
		Properties props = createProperties(mailOptions);
		return Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The authenticator reads the fields of the same options object each time
				// credentials are requested; an empty username falls back to the sender address,
				// so username "" and fromEMail "a@b" authenticate as "a@b".
				String username = mailOptions.username;
				if (StringUtils.isEmpty(username)) {
					username = mailOptions.fromEMail;
				}
				return new PasswordAuthentication(username, mailOptions.password);
			}
		});
	}

	/** Creates Java Mail properties. */
	private static Properties createProperties(SmtpServerOptions options) {
		Properties result = new Properties();

		result.put("mail.transport.protocol", "smtp");

		// With SSL the connection is opened through an SSL socket factory on the configured port,
		// and turning fallback off stops a retry over a plain socket when the SSL handshake fails.
		if (options.useSSL) {
			result.put("mail.smtp.socketFactory.port", Integer.toString(options.port));
			result.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			result.put("mail.smtp.ssl.checkserveridentity", true);
			result.put("mail.smtp.socketFactory.fallback", "false");
		}

		result.put("mail.smtp.host", options.host);
		result.put("mail.smtp.port", Integer.toString(options.port));

		// STARTTLS is set independently of useSSL, and both default to true in the options.
		result.put("mail.smtp.starttls.enable", Boolean.toString(options.useStartTls));
		// Authentication is switched on only by a non-empty password; a username without a
		// password leads to an unauthenticated connection.
		boolean useAuth = !StringUtils.isEmpty(options.password);
		result.put("mail.smtp.auth", Boolean.toString(useAuth));

		configureTimeouts(result);

		return result;
	}

	private static void configureTimeouts(Properties result) {
		// TIMEOUT is 30 seconds, so each of the four properties gets 30000 milliseconds;
		// toIntExact would throw ArithmeticException for a duration beyond the int range.
		long timeoutMillis = Math.toIntExact(MailUtils.TIMEOUT.toMillis());
		result.put("mail.smtp.timeout", timeoutMillis);
		result.put("mail.smtps.timeout", timeoutMillis);
		result.put("mail.smtp.connectiontimeout", timeoutMillis);
		result.put("mail.smtps.connectiontimeout", timeoutMillis);
	}

	/**
	 * Creates a message with all required properties that we send to as
	 * mailRecipients.
	 */
	private Message prepareMessage(Collection<String> mailRecipients, String subject)
			throws MessagingException, UnsupportedEncodingException, AddressException {
		Message message = new MimeMessage(session);
		// The two-argument InternetAddress encodes fromName as the display name, which is where
		// UnsupportedEncodingException can come from.
		message.setFrom(new InternetAddress(mailOptions.fromEMail, mailOptions.fromName));

		List<InternetAddress> recipients = new ArrayList<>();
		// Each recipient string is parsed on its own, so one malformed address throws
		// AddressException and no mail is sent to any recipient.
		for (String recipient : mailRecipients) {
			recipients.add(new InternetAddress(recipient));
		}

		message.setRecipients(Message.RecipientType.TO,
				CollectionUtils.toArray(recipients, InternetAddress.class));
		message.setSubject(subject);
		message.setSentDate(new Date());

		return message;
	}

	/**
	 * Sends an HTML mail if mails are activated.
	 *
	 * @param mailRecipients      The recipients of the email.
	 * @param subject             Mail subject.
	 * @param htmlMailContent     Mail content as HTML.
	 * @param globalStorageSystem The currently opened global storage system.
	 * @throws StorageException special exception for storage errors, see
	 * class for details.
	 * @throws MailException    if the mail cannot be sent.
	 */
	public void sendHtmlMail(Collection<String> mailRecipients, String subject,
							 String htmlMailContent, GlobalStorageSystem globalStorageSystem) throws StorageException, MailException {
		// Only the notification option is read from this index; getCustomMailOption opens the
		// index again by itself.
		@SuppressWarnings("unchecked")
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		MailNotificationOption notificationOption = getNotificationOption(serverOptionIndex);
		CustomMailOption customMailOption = getCustomMailOption(globalStorageSystem);
		sendHtmlMail(mailRecipients, subject, htmlMailContent, customMailOption, notificationOption);
	}

	private void sendHtmlMail(Collection<String> mailRecipients, String subject,
							  String htmlMailContent, CustomMailOption customMailOption,
							  MailNotificationOption notificationOption) throws MailException {
		// A deactivated notification setting drops the mail without any exception, so callers
		// cannot tell a skipped mail from a sent one.
		if (!notificationOption.isMailsActivated) {
			return;
		}
		// Without stored custom templates the content goes out unchanged.
		if(customMailOption != null) {
			htmlMailContent = extendMailContentWithHeaderAndFooter(customMailOption, htmlMailContent);
		}
		sendHtmlMail(mailRecipients, subject, htmlMailContent);
	}

	/**
	 * Public so that callers can check the activation flag themselves before doing work to
	 * assemble a mail.
	 */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		return serverOptionRegistry.getServerOption(MailNotificationOption.OPTION_ID,
				MailNotificationOption.class, serverOptionIndex);
	}

	private static CustomMailOption getCustomMailOption(GlobalStorageSystem globalStorageSystem) throws StorageException {
		@SuppressWarnings("unchecked")
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		return serverOptionRegistry.getServerOption(CustomMailOption.OPTION_ID,
				CustomMailOption.class, serverOptionIndex);
	}

	/**
	 * Header, content and footer are written in this order, each non-empty one inside its own div;
	 * with an empty footer only two divs result.
	 */
	private static String extendMailContentWithHeaderAndFooter(CustomMailOption customMailOption, String htmlMailContent) {
		StringWriter extendedContent = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(extendedContent));
		appendTextNotEmpty(writer, customMailOption.header);
		appendTextNotEmpty(writer, htmlMailContent);
		appendTextNotEmpty(writer, customMailOption.footer);
		// The writer is closed before the buffer is read so that everything written has reached
		// the StringWriter.
		writer.close();
		return extendedContent.toString();
	}

	private static void appendTextNotEmpty(HTMLWriter writer, String string) {
		if (!StringUtils.isEmpty(string)) {
			writer.openElement(EHTMLElement.DIV);
			// The text is added raw, not escaped, so the configured header and footer stay HTML
			// markup.
			writer.addRawString(string);
			writer.closeElement(EHTMLElement.DIV);
		}
	}

	/**
	 * Sends an HTML mail.
	 *
	 * @param mailRecipients  The recipients of the email.
	 * @param subject         Mail subject.
	 * @param htmlMailContent Mail content as HTML.
	 * @throws MailException if the mail cannot be sent.
	 */
	private void sendHtmlMail(Collection<String> mailRecipients, String subject,
							  String htmlMailContent) throws MailException {
		try {
			Message message = prepareMessage(mailRecipients, subject);

			MimeBodyPart textPart = new MimeBodyPart();
			// The plain part is added before the HTML part because in multipart/alternative the
			// last part is the preferred one, so clients that can render HTML show the HTML
			// version.
			textPart.setText(htmlToText(htmlMailContent), StandardCharsets.UTF_8.name(), "plain");

			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(htmlMailContent, StandardCharsets.UTF_8.name(), "html");

			Multipart multipart = new MimeMultipart("alternative");
			multipart.addBodyPart(textPart);
			multipart.addBodyPart(htmlPart);

			message.setContent(multipart);
			Transport.send(message);

		} catch (MessagingException | UnsupportedEncodingException e) {
			// The cause is kept and its message is appended, so the log line names the subject,
			// the recipients and the underlying mail error.
			throw new MailException("Error sending mail with subject: '" + subject + "' to recipients '"
					+ mailRecipients + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Converts HTML mail content to plain text.
	 */
	static String htmlToText(String htmlMailContent) {
		// Example: "Hi<br/>see <a href=\"x\">site</a>" becomes "Hi", a line separator, then "see
		// site [x]"; line breaks must be replaced before the general tag removal erases them.
		htmlMailContent = htmlMailContent.replaceAll("(?i)<br.*?>", StringUtils.LINE_SEPARATOR);
		// Only links with a double-quoted href keep their target in brackets; any other anchor tag
		// is simply removed by the next step, leaving just its text.
		htmlMailContent = htmlMailContent.replaceAll("(?i)<a\\s.*?href=\"(.*?)\".*?>(.*?)</a>", "$2 [$1]");
		// Tags are removed non-greedily one at a time; entities such as &amp; are left as they
		// are.
		htmlMailContent = htmlMailContent.replaceAll("<.*?>", "");
		return htmlMailContent;
	}

	/** Retrieves the mail options. */
	public static SmtpServerOptions getMailOptions(GlobalStorageSystem globalStorageSystem) throws StorageException {
		@SuppressWarnings("unchecked")
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// The lookup can yield null when no SMTP options are stored; createMailUtils turns that
		// into a MailException.
		return ServerOptionRegistry.getInstance().getOption("server", SmtpServerOptions.OPTION_ID, null,
				SmtpServerOptions.class, optionIndex);
	}

	/**
	 * Exception thrown when a mail cannot be sent.
	 */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Checked exception, so every caller of the sending methods has to handle a failed mail
		 * explicitly.
		 */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}

		public MailException(String message) {
			super(message);
		}

	}

	/** Creates the mail utility from the given global storage. */
	public static MailUtils createMailUtils(GlobalStorageSystem globalStorageSystem)
			throws StorageException, MailException {
		SmtpServerOptions smtpServerOptions = getMailOptions(globalStorageSystem);
		// Without stored SMTP options no session can be built, so construction stops here instead
		// of failing later on send.
		if (smtpServerOptions == null) {
			throw new MailException("SMTP server options are not defined.");
		}
		return new MailUtils(smtpServerOptions);
	}

}
