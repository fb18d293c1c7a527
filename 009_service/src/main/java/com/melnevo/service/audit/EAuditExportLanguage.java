package com.melnevo.service.audit;

import java.util.Locale;
import java.util.ResourceBundle;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Language used in audit exports.
 */
@ExportToTypeScript
public enum EAuditExportLanguage {
	/**
	 * German language.
	 */
	GERMAN(Locale.GERMAN),

	/**
	 * English language.
	 */
	ENGLISH(Locale.ENGLISH);

	/**
	 * Tied to a bundle of translations; these enum values are exported to TypeScript as well.
	 */
	private final Locale locale;

	EAuditExportLanguage(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Get the translated message from the resource bundle for the given message key.
	 */
	public String getMessage(EAuditMessageKey auditMessageKey) {
		// The bundle is looked up on every call. A key that is missing from the bundle throws
		// MissingResourceException.
		ResourceBundle auditResourceBundle = ResourceBundle.getBundle("com.melnevo.service.audit.AuditExport", locale);
		CCSMAssert.isNotNull(auditResourceBundle, "Couldn't load audit resource bundle for locale '" + locale + "'.");
		return auditResourceBundle.getString(auditMessageKey.getMessageKey());
	}

	/**
	 * Gets the locale of this enum member.
	 */
	public Locale getLocale() {
		return locale;
	}
}
