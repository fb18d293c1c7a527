package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;

/**
 * Specialised implementation of the {@link SimulinkResolvedInformationUpdater} which updates the resolvedDataTypes.
 */
class SimulinkDataTypeUpdater extends SimulinkResolvedInformationUpdater {

    /**
     * Data types a port has by default. If a port only has these types, a bus type replaces them.
     */
    private static final Set<String> DEFAULT_DATA_TYPES = Set.of("double", "Unknown", "NOT_CONNECTED");

    /**
     * Creates a new SimulinkDataTypeUpdater instance.
     *
     * @param resolvedDataTypes       the collection of types resolved.
     * @param typeLinks               the link between blocks whose inports and outports have equal types.
     * @param referencedDictionaries  the used dictionaries.
     */
    public SimulinkDataTypeUpdater(SimulinkResolvedDataTypes resolvedDataTypes,
                                   Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
                                   List<SimulinkDataDictionary> referencedDictionaries) {
        // The dictionaries are only passed on to the base class; this class adds only the update
        // rule.
        super(resolvedDataTypes, typeLinks, referencedDictionaries);

    }

    /**
     * Creates a new SimulinkDataTypeUpdater instance.
     *
     * @param resolvedDataTypes the collection of types resolved.
     * @param typeLinks         the link between blocks whose inports and outports have equal types.
     */
    public SimulinkDataTypeUpdater(SimulinkResolvedDataTypes resolvedDataTypes,
                                   Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
        // With no dictionaries, only type names already present in the model can be handled.
        this(resolvedDataTypes, typeLinks, List.of());
    }

    @Override
    protected boolean updateRequired(Set<String> currentDataTypes, String newDataType) {
        // A null type never changes a port.
        if (newDataType == null) {
            return false;
        }
        Set<String> possibleDataTypes = new HashSet<>(currentDataTypes);
        possibleDataTypes.add(newDataType);
        // skip this information if there is bus information present.
        if (currentDataTypes.contains("Bus") || currentDataTypes.stream().anyMatch(dt -> dt.startsWith("Bus: "))) {
            return false;
        } else if (DEFAULT_DATA_TYPES.containsAll(currentDataTypes) && newDataType.startsWith("Bus")) {
            //  if we got a bus but the port only had the default type we still want the bus.
            // Overwrite just in this case.
            return true;
        } else if (currentDataTypes.size() == 1 && CollectionUtils.getAny(currentDataTypes).equals("Unknown") &&
                !newDataType.equals("Unknown")) {
            // A lone "Unknown" is replaced by any concrete type, even one with a smaller range.
            return true;
        } else {
            // Get the preferred datatype and update if the preferred datatype is the new one.
            String updatedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
            // Otherwise a type is only accepted when it is new and has a larger range than every
            // current type. For example, {"int8"} plus "int16" updates, while {"int16"} plus
            // "int8" does not.
            return !currentDataTypes.contains(newDataType) && updatedDataType.equals(newDataType);
        }

    }


}
