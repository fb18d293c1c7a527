package eu.galriro.check.framework.core;

/** Whether and with which assessment the findings of a check are reported. */
public enum EFindingEnablement {

	/** Findings are reported and rated red. */
	RED,

	/** Findings are reported and rated yellow. */
	YELLOW,

	/** Findings are reported with the rating the check assigns. */
	AUTO,

	/** The check runs, but whether its findings are reported is not decided yet. */
	UNDECIDED,

	/** The check does not run. */
	OFF;

	/** Whether findings of a check with this enablement are reported. */
	public boolean isEnabled() {
		return this != OFF;
	}
}
