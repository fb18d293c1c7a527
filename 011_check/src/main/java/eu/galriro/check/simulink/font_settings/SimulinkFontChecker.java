package eu.galriro.check.simulink.font_settings;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkAnnotation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Checker for Simulink font settings.
 */
public class SimulinkFontChecker {

	private final SimulinkModel model;

	/**
	 * @param model the Simulink model used to look up default parameter values
	 */
	public SimulinkFontChecker(SimulinkModel model) {
		this.model = model;
	}

	/**
	 * Returns <code>true</code> if the
	 * {@link SimulinkAndStateflowFontSettingsCheck.FontSettings} of the given
	 * model element are OK.
	 */
	boolean simulinkFontSettingsAreCorrect(ParameterizedElement element,
			SimulinkAndStateflowFontSettingsCheck.FontSettings expectedSettings) {
		return simulinkFontPropertyIsCorrect(element, expectedSettings.size, "FontSize")
				&& simulinkFontPropertyIsCorrect(element, expectedSettings.name, "FontName")
				&& simulinkFontPropertyIsCorrect(element, expectedSettings.angle, "FontAngle")
				&& simulinkFontPropertyIsCorrect(element, expectedSettings.weight, "FontWeight");
	}

	/** Returns <code>true</code> if the given property is stored in the model in the expected way. */
	private boolean simulinkFontPropertyIsCorrect(ParameterizedElement element, String configuredExpectedValue, String parameterName) {
		// Normalizes the configured value to trimmed lower case so that configuration such as "
		// Bold " matches a stored "bold"; the actual value gets the same treatment below.
		String expectedValue = configuredExpectedValue.trim().toLowerCase();
		if (parameterName.equals("FontSize")) {
			// The size may carry the unit suffix "pt", which is ignored for the comparison.
			expectedValue = StringUtils.stripSuffix(expectedValue, "pt").trim();
		}

		// "any" turns off the check for this property, so the element's parameter is never read.
		if ("any".equals(expectedValue)) {
			return true;
		}

		String actualValue = element.getParameter(parameterName);
		if (parameterName.equals("FontSize")) {
			// Here "pt" is stripped before trimming and lowercasing, so a suffix written as "PT"
			// or followed by whitespace stays and the comparison fails, e.g. "10PT" is not reduced
			// to "10".
			actualValue = StringUtils.stripSuffix(actualValue, "pt");
		}
		actualValue = actualValue.trim().toLowerCase();

		// "default" is resolved only after the "any" check and compares against the model-wide
		// default for the element's kind (line, block or annotation), normalized the same way as
		// the actual value.
		if ("default".equals(expectedValue)) {
			expectedValue = getModelDefaultParameterFor(element, parameterName);
			if (parameterName.equals("FontSize")) {
				expectedValue = StringUtils.stripSuffix(expectedValue.trim().toLowerCase(), "pt").trim();
			} else {
				expectedValue = expectedValue.trim().toLowerCase();
			}
		}

		return expectedValue.equals(actualValue);
	}

	/**
	 * Gets the default parameter of a {@link ParameterizedElement} considering the object type and the given default parameter name.
	 */
	private String getModelDefaultParameterFor(ParameterizedElement element, String parameterName) {
		if (element instanceof SimulinkLine) {
			return model.getLineDefaultParameter(parameterName);
		} else if (element instanceof SimulinkBlock) {
			return model.getBlockDefaultParameter(parameterName);
		} else if (element instanceof SimulinkAnnotation) {
			return model.getAnnotationDefaultParameter(parameterName);
		}
		// Only lines, blocks and annotations have model defaults here; any other element type
		// fails the assertion.
		CCSMAssert.fail("Can't determine default setting for element type " + element.getClass());
		return "";
	}

	/** Generates a description of the actual font settings of the given element. */
	static String generateActualSettingsFindingsProperty(ParameterizedElement simulinkElement) {
		String name = getParameterValueConsideringDefaults(simulinkElement, "FontName");
		String size = getParameterValueConsideringDefaults(simulinkElement, "FontSize");
		String angle = getParameterValueConsideringDefaults(simulinkElement, "FontAngle");
		String weight = getParameterValueConsideringDefaults(simulinkElement, "FontWeight");
		return "Name: " + name + ", Size: " + size + ", Angle: " + angle + ", Weight: " + weight;
	}

	/**
	 * Gets the value of the specified parameter of the specified element and if the value is the default value, "(default)" is
	 * appended.
	 */
	private static String getParameterValueConsideringDefaults(ParameterizedElement simulinkElement, String parameterName) {
		// A declared parameter is reported as is; only when the element declares nothing is the
		// inherited value used and marked "(default)".
		String paramValue = simulinkElement.getDeclaredParameter(parameterName);
		if (paramValue != null) {
			return paramValue;
		}
		paramValue = simulinkElement.getParameter(parameterName);
		return paramValue + " (default)";
	}

}
