package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;
import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedInformation;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Abstract class to update resolved information (data types, signal labels and dimensions). Subclasses define if and
 * how the resolved information is updated.
 */
public abstract class SimulinkResolvedInformationUpdater {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The type information of the model/library. */
	private final SimulinkResolvedInformation resolvedInformation;

	/** The type links of the model/library. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/** List of {@link SimulinkDataDictionary}. */
	private final List<SimulinkDataDictionary> dictionaries;

	/** Keeps track if an update happened for any block. */
	private boolean blocksUpdated = false;

	/** Constructor which takes all information needed to resolve types. */
	protected SimulinkResolvedInformationUpdater(SimulinkResolvedInformation resolvedInformation,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks, List<SimulinkDataDictionary> dictionaries) {
		this.resolvedInformation = resolvedInformation;
		this.typeLinks = typeLinks;
		this.dictionaries = dictionaries;
	}

	/** Constructor which does not need data dictionaries. */
	protected SimulinkResolvedInformationUpdater(SimulinkResolvedInformation resolvedInformation,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		this(resolvedInformation, typeLinks, new ArrayList<>());
	}

	/** Returns if a block has been changed. */
	public boolean hasBeenUpdated() {
		return blocksUpdated;
	}

	/** Sets if blocks have been updated. */
	public void setBlocksUpdated(boolean blockUpdated) {
		this.blocksUpdated = blockUpdated;
	}

	/** Update the resolved information for the given block and set the {@link #blocksUpdated} flag. */
	public void updateInformation(SimulinkBlock block, String index, String information) {
		// The flag is set only on a real change; propagation below still runs even when this block
		// was unchanged.
		if (updateRequiredForBlock(block, index, information)) {
			blocksUpdated = true;
			resolvedInformation.setOutputInformationForBlock(block, index, information);
		}
		if (typeLinks.containsKey(block)) {
			List<SimulinkTypeLink> values = getTypeLinksForBlockAndIndex(typeLinks, block, index);
			for (SimulinkTypeLink value : values) {
				// only update the information if it really is an update
				if (updateRequiredForBlock(value.getReceiver(), information)) {
					// bus selectors have a special handling since they can receive updates for multiple outports from one signal, the bus
					if (value.getReceiver().isOfType("BusSelector") && StringUtils.startsWithIgnoreCase(information, "Bus")) {
						propagateInformationForBusSelector(value.getReceiver(), information);
					} else {
						propagateInformation(block, index, information, value);
					}
				}
			}
		}
	}

	/** Propagate the information to other type links. May be overridden. */
	protected void propagateInformation(SimulinkBlock block, String index, String information, SimulinkTypeLink link) {
		updateInformation(link.getReceiver(), information);
	}

	/** Get all block links for a given block and port index. */
	private static List<SimulinkTypeLink> getTypeLinksForBlockAndIndex(
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
			SimulinkBlock block, String index) {
		List<SimulinkTypeLink> typeLinksFromIndex = new ArrayList<>();
		for (SimulinkTypeLink typeLink : typeLinks.get(block)) {
			String senderPortIndex = typeLink.getSenderPortIndex();
			// An empty sender port index stands for a single-outport sender, which is treated as
			// port "1" so it still matches index "1".
			if (senderPortIndex.isEmpty()) {
				senderPortIndex = "1";
			}
			if (senderPortIndex.equals(index)) {
				typeLinksFromIndex.add(typeLink);
			}
		}
		return typeLinksFromIndex;
	}

	/** Update the resolved information for the given block and set the {@link #blocksUpdated} flag. */
	public void updateInformation(SimulinkBlock block, String information) {
		if (updateRequiredForBlock(block, information)) {
			blocksUpdated = true;
			resolvedInformation.setOutputInformationForBlock(block, information);
		}
		if (typeLinks.containsKey(block)) {
			Collection<SimulinkTypeLink> typeLinksForUpdatedBlock = typeLinks.get(block);
			for (SimulinkTypeLink link : typeLinksForUpdatedBlock) {
				// bus selectors have a special handling since they can receive updates for multiple outports from one signal, the bus
				if (link.getReceiver().isOfType("BusSelector") && StringUtils.startsWithIgnoreCase(information, "Bus")) {
					propagateInformationForBusSelector(link.getReceiver(), information);
				} else {
					propagateInformation(block, information, link);
				}
			}
		}
	}

	/**
	 * Determine outport information for all outports of a bus selector. There can be cases where the information for a
	 * bus is propagated, allowing us to determine the information of the outports of the bus selector (depending on the
	 * configuration). See also {@link SimulinkBusUtils#determineAllBusElementsInOutputSignals}.
	 */
	private void propagateInformationForBusSelector(SimulinkBlock block, String busDatatype) {
		if (!block.isOfType("BusSelector")) {
			return;
		}
		// Get the bus element found for each outport, if any.
		List<Optional<SimulinkBusElement>> busElements = SimulinkBusUtils.determineAllBusElementsInOutputSignals(block,
				busDatatype, dictionaries);
		for (int i = 0; i < busElements.size(); i++) {
			Optional<SimulinkBusElement> busElement = busElements.get(i);
			// Outport indexes are 1-based strings, so list position 0 maps to port "1".
			String portIndex = String.valueOf(i + 1);
			// Outports with no matching bus element are left unchanged.
			if (busElement.isPresent()) {
				updateInformation(block, portIndex, busElement.get().getDataType());
			}
		}
	}

	/** Propagate the information to other type links. May be overridden. */
	protected void propagateInformation(SimulinkBlock block, String information, SimulinkTypeLink link) {
		updateTypeLink(link, information);
	}

	/** Checks if an update is required for a block, i.e. there is new or yet unknown information. */
	private boolean updateRequiredForBlock(SimulinkBlock block, String newInformation) {
		Set<String> currentInformation = resolvedInformation.getResolvedInformationForAllOutports(block);
		// With nothing known yet, any non-null value counts as new information.
		if (currentInformation.isEmpty()) {
			return newInformation != null;
		}
		return updateRequired(currentInformation, newInformation);
	}

	/**
	 * Checks if an update is required for a block, i.e. there is new or yet unknown information. Checks specific,
	 * indexed, information.
	 */
	private boolean updateRequiredForBlock(SimulinkBlock block, String index, String newInformation) {
		// A port not yet present always needs an update, even when the new information is null.
		if (resolvedInformation.contains(block, index)) {
			String currentInformation = resolvedInformation.getResolvedOutputInformationForBlock(block, index);
			if (currentInformation == null) {
				return newInformation != null;
			}
			return updateRequired(Set.of(currentInformation), newInformation);
		}
		return true;
	}

	/** Compares the new information to the current one and decides if an update is needed. */
	protected abstract boolean updateRequired(Set<String> currentInformation, String newInformation);

	/** Call {@link #updateInformation} if information for the target block has changed. */
	protected void updateTypeLink(SimulinkTypeLink link, String information) {
		String message =
				"block " + SimulinkUtils.getFullName(link.getReceiver()) + " gets updated because it depends on block "
						+ SimulinkUtils.getFullName(link.getSender());
		// An empty receiver port means the link targets the whole block rather than one of its
		// ports.
		if (link.getReceiverPortIndex().isEmpty()) {
			if (updateRequiredForBlock(link.getReceiver(), information)) {
				LOGGER.debug(message);
				updateInformation(link.getReceiver(), information);
			}
		} else if (updateRequiredForBlock(link.getReceiver(), link.getReceiverPortIndex(), information)) {
			LOGGER.debug(message);
			updateInformation(link.getReceiver(), link.getReceiverPortIndex(), information);
		}
	}

	/** Calculate a hash on the resolved data types. */
	public long calculateResolvedInformationHash() {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		Map<String, String> map = resolvedInformation.getResolvedInformation();

		// Keys are sorted so the hash does not depend on map iteration order; equal contents
		// always give equal hashes.
		for (String key : CollectionUtils.sort(map.keySet())) {
			XXHashUtils.updateHash(hash, key);
			// Null values are hashed as empty strings, so a null and an empty value produce the
			// same hash.
			XXHashUtils.updateHash(hash, StringUtils.emptyIfNull(map.get(key)));
		}

		return hash.getValue();
	}
}
