package org.solmerio.engine.abap.codeinspector;

/**
 * The SAP Code Inspector tests (check classes) that are told apart when importing their findings. The findings of
 * other tests, e.g. those of code pal, have the type {@link #UNKNOWN} and keep the name of their test.
 */
public enum ECodeInspectorTestType {

	/** The extended program check (SLIN). */
	EXTENDED_CHECK("CL_CI_TEST_EXTENDED_CHECK", true),

	/** The security checks of the Code Vulnerability Analyzer, run as extended check. */
	EXTENDED_CHECK_SEC("CL_CI_TEST_EXTENDED_CHECK_SEC", true),

	/** Any other test. */
	UNKNOWN(null, false);

	/** Name of the check class of the test, {@code null} for {@link #UNKNOWN}. */
	private final String testClassName;

	/** Whether the test runs the extended program check. */
	private final boolean extendedCheck;

	ECodeInspectorTestType(String testClassName, boolean extendedCheck) {
		this.testClassName = testClassName;
		this.extendedCheck = extendedCheck;
	}

	/** Returns whether the test runs the extended program check, whose execution may fail. */
	public boolean isExtendedCheck() {
		return extendedCheck;
	}

	/**
	 * Returns the test type of the given test name, which may be the name of the check class (as in the export) or the
	 * name of the constant (as in stored results), ignoring case. Returns {@link #UNKNOWN} for any other name and for
	 * {@code null}.
	 */
	public static ECodeInspectorTestType valueOfOrUnkown(String testName) {
		if (testName == null) {
			return UNKNOWN;
		}
		String name = testName.trim();
		for (ECodeInspectorTestType type : values()) {
			if (type != UNKNOWN && (type.name().equalsIgnoreCase(name) || type.testClassName.equalsIgnoreCase(name))) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
