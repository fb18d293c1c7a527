package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * One row of a check mappings TSV file: how a check (of an external tool or of the framework) is
 * named, categorized, grouped and enabled by default. A check whose default enablement is null is
 * ignored.
 */
public class CheckMapping {

	/** The id of the check. */
	public final String checkId;

	/** The category (quality indicator) the check's findings belong to. */
	public final String category;

	/** The group the check's findings belong to. */
	public final String group;

	/** The enablement of the check when a profile does not configure it, or null if the check is ignored. */
	public final @Nullable EFindingEnablement defaultEnablement;

	/** Comments on the mapping. */
	public final String comments;

	/** The link to the check's documentation of the tool. */
	public final String upstreamURL;

	/** Whether the check may be enabled automatically. */
	public final boolean autoAllowed;

	/** The kinds of code the check runs on. */
	public final Set<ECheckTarget> checkTargets;

	private final String readableCheckName;

	/** Creates a mapping without comments and upstream URL that is not auto allowed. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			@Nullable EFindingEnablement defaultEnablement) {
		this(checkId, readableCheckName, category, group, defaultEnablement, "", "", false);
	}

	/** Creates a mapping of a check running on all kinds of code. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			@Nullable EFindingEnablement defaultEnablement, String comments, String upstreamURL, boolean autoAllowed) {
		this(checkId, readableCheckName, category, group, defaultEnablement, comments, upstreamURL, autoAllowed,
				EnumSet.allOf(ECheckTarget.class));
	}

	/** Creates a mapping. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			@Nullable EFindingEnablement defaultEnablement, String comments, String upstreamURL, boolean autoAllowed,
			Set<ECheckTarget> checkTargets) {
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
		this.comments = comments;
		this.upstreamURL = upstreamURL;
		this.autoAllowed = autoAllowed;
		EnumSet<ECheckTarget> targets = EnumSet.noneOf(ECheckTarget.class);
		targets.addAll(checkTargets);
		this.checkTargets = Collections.unmodifiableSet(targets);
	}

	/**
	 * Creates a mapping taking the check id, comments, upstream URL, auto allowance and check
	 * targets from the given mapping (e.g. one derived from a new tool version) and the readable
	 * name, category, group and default enablement from the given values (e.g. curated ones).
	 */
	public CheckMapping(CheckMapping base, String readableCheckName, String category, String group,
			@Nullable EFindingEnablement defaultEnablement) {
		this(base.checkId, readableCheckName, category, group, defaultEnablement, base.comments, base.upstreamURL,
				base.autoAllowed, base.checkTargets);
	}

	/** Returns the name of the check as shown to users. */
	public String getReadableCheckName() {
		return readableCheckName;
	}

	/** Returns a copy of this mapping with the given readable name. */
	public CheckMapping withReadableCheckName(String readableCheckName) {
		return new CheckMapping(checkId, readableCheckName, category, group, defaultEnablement, comments,
				upstreamURL, autoAllowed, checkTargets);
	}

	/** Returns a copy of this mapping with the given upstream URL. */
	public CheckMapping withUpstreamURL(String upstreamURL) {
		return new CheckMapping(checkId, readableCheckName, category, group, defaultEnablement, comments,
				upstreamURL, autoAllowed, checkTargets);
	}

	/** Whether the check is ignored, i.e. has no default enablement. */
	public boolean isIgnored() {
		return defaultEnablement == null;
	}

	/**
	 * Returns the enablement the check gets when a profile does not configure it, or null if the
	 * check is ignored and must not be offered.
	 */
	public @Nullable EFindingEnablement getEffectiveDefaultEnablement() {
		if (isIgnored()) {
			return null;
		}
		return defaultEnablement;
	}

	@Override
	public String toString() {
		return checkId + " (" + readableCheckName + ")";
	}
}
