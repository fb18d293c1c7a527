package eu.galriro.check.framework.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Collects the parts of one finding of a check (message, location, properties, further
 * locations); {@link #createAndStore()} hands the finding to the context that created the builder.
 */
public abstract class CheckFindingBuilderBase {

	private final String checkId;
	private final String groupName;
	private final String message;
	private final ElementLocation location;
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();
	private final List<ElementLocation> siblingLocations = new ArrayList<>();
	private @Nullable SetMap<String, String> guidelineMapping;

	/** Starts a finding of the given check and group with the given message at the given location. */
	public CheckFindingBuilderBase(String checkId, String groupName, String message, ElementLocation location) {
		this.checkId = checkId;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
	}

	/** Adds the given properties to the finding. */
	public CheckFindingBuilderBase addFindingProperties(FindingPropertyList findingProperties) {
		properties.putAll(findingProperties.getProperties());
		return this;
	}

	/** Adds locations that belong to the finding besides its main location. */
	public CheckFindingBuilderBase addSecondaryLocations(Collection<? extends ElementLocation> locations) {
		secondaryLocations.addAll(locations);
		return this;
	}

	/** Adds the locations of the other places that, together with this one, make up the finding. */
	public CheckFindingBuilderBase addSiblingLocations(Collection<? extends ElementLocation> locations) {
		siblingLocations.addAll(locations);
		return this;
	}

	/** Sets the rules of coding guidelines the finding maps to, by guideline name. */
	public CheckFindingBuilderBase setGuidelineMapping(@Nullable SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
		return this;
	}

	/**
	 * Creates the finding from the collected parts and stores it in the context. The finding's
	 * category is the check's group name and its group is the check id, so its type id is
	 * <code>groupName/checkId</code>.
	 */
	public void createAndStore() {
		IndexFinding finding = new IndexFinding(checkId, groupName, message, location);
		finding.addProperties(properties);
		finding.addSecondaryLocations(secondaryLocations);
		finding.addSiblingLocations(siblingLocations);
		finding.setGuidelineMapping(guidelineMapping);
		storeFinding(finding);
	}

	/** Stores the created finding in the context that created this builder. */
	protected abstract void storeFinding(IndexFinding finding);

	/** Returns the id of the check reporting the finding. */
	public String getCheckId() {
		return checkId;
	}

	/** Returns the group name of the check reporting the finding. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Returns the main location of the finding. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the properties of the finding by name. */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/** Returns the secondary locations of the finding. */
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.unmodifiableList(secondaryLocations);
	}

	/** Returns the sibling locations of the finding. */
	public List<ElementLocation> getSiblingLocations() {
		return Collections.unmodifiableList(siblingLocations);
	}
}
