package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The license type found in some comments
 */
@ExportToTypeScript
@IndexValueClass
public enum ELicenseType {

	/**
	 * Order matters: the updater keeps the smallest constant, so moving one changes which license
	 * wins for a file.
	 */
	AGPL(Color.RED),
	GPL(Color.ORANGE),
	LGPL(Color.YELLOW),
	PHP(Color.BLUE),
	BSD(Color.GREEN),
	UNDEFINED(Color.DARK_GRAY);

	private final Color color;

	ELicenseType(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Finds out the license type of a comment
	 */
	public static ELicenseType getLicenseType(String comment) {
		String commentLowerCase = comment.toLowerCase();

		// LGPL and AGPL are tested before GPL because "lgpl" and "agpl" both contain "gpl"; a
		// comment saying "see the LGPL" would otherwise be typed GPL.
		if (commentLowerCase.contains("gnu lesser general") || commentLowerCase.contains("lgpl")) {
			return ELicenseType.LGPL;
		} else if (commentLowerCase.contains("gnu affero general") || commentLowerCase.contains("agpl")) {
			return ELicenseType.AGPL;
		} else if (commentLowerCase.contains("gnu general public license")
				|| commentLowerCase.contains("gnu public license") || commentLowerCase.contains("gpl")) {
			return ELicenseType.GPL;
		} else if (commentLowerCase.contains("php license")) {
			return ELicenseType.PHP;
		} else if (commentLowerCase.contains("bsd license")) {
			return ELicenseType.BSD;
		}
		else {
			return ELicenseType.UNDEFINED;
		}
	}
}
