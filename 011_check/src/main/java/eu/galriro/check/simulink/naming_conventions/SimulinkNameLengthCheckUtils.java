package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ICheckContext;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Helper class for creating findings related to the name length of Simulink objects, including MATLAB variables,
 * Simulink signals, or Simulink buses.
 */
class SimulinkNameLengthCheckUtils {

	/**
	 * Returns the recommended action depending on whether a minimum length greater than zero is set or not
	 */
	private static FindingPropertyList createRecommendedAction(int minimumLength, int maximumLength) {
		// A minimum above zero gives range wording. For example, min 2 and max 31 gives "2 to 31
		// characters". Otherwise only the maximum is mentioned.
		if (minimumLength > 0) {
			return FindingPropertyList.singleton("Recommended Action", "Change the name such that it adheres to the "
					+ "character constraint of " + minimumLength + " to " + maximumLength + " characters.");
		}

		return FindingPropertyList.singleton("Recommended Action", "Change the name such that it adheres to the "
				+ "character constraint of a maximum of " + maximumLength + " characters.");
	}

	/**
	 * Returns a finding message depending on whether the violation is caused by the length being larger or smaller than
	 * the acceptable range and depending on the type of Simulink object being violated (specified by simulinkObjectName
	 * parameter).
	 */
	private static String createFindingMessage(int minimumLenght, int maximumLength, String name,
			String simulinkObjectName) {
		// The lower bound is tested first, so a name can only get the upper-bound message when it
		// is at least the minimum length.
		if (name.length() < minimumLenght) {
			// An empty name can only reach this branch when the minimum is greater than zero,
			// because a length of 0 is never below a minimum of 0.
			if (name.length() == 0) {
				return simulinkObjectName + " has no name; this violates the lower length constraint of "
						+ minimumLenght + " characters";
			} else {
				return simulinkObjectName + " name " + MarkupUtils.formatAsSourceCode(name)
						+ " violates the lower length constraint of " + minimumLenght + " characters";
			}

		}

		return simulinkObjectName + " name " + MarkupUtils.formatAsSourceCode(name)
				+ " violates the upper length constraint of " + maximumLength + " characters";
	}

	/**
	 * Checks if the length of the provided name lies outside the specified range and creates a finding at the
	 * specified location. The parameters minimumLength and maximumLength specify the range of acceptable lengths. For
	 * MATLAB names, set minimumLength to 0. The simulinkObjectName parameter is used to include a descriptor in the
	 * finding text, such as "signal name" or "MATLAB variable name"
	 */
	static void performLengthRestrictionCheck(ICheckContext context, int minimumLength, int maximumLength, String name,
			String simulinkObjectName, QualifiedNameLocation namedLocation) {
		// A null name produces no finding, even when a minimum length is set.
		if (name == null) {
			return;
		}

		// Both bounds are inclusive. With a maximum of 31, a 31-character name passes and a
		// 32-character name fails.
		if (name.length() < minimumLength || name.length() > maximumLength) {
			context.buildFinding(
					createFindingMessage(minimumLength, maximumLength, name, simulinkObjectName),
					namedLocation).addFindingProperties(createRecommendedAction(minimumLength, maximumLength))
					.createAndStore();
		}
	}

}
