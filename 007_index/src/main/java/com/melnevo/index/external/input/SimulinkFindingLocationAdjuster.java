package com.melnevo.index.external.input;

import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.tracing.SimulinkCoderCodeGenerationSourceFileMapper;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * As simulink findings rely on the distinction between the different blocks for simulink model/ml model files,
 * we will need to adjust the locations of these different types of models to fit our model in Melnevo
 */
public class SimulinkFindingLocationAdjuster {
    private final SimulinkModelInfoIndex simulinkModelInfoIndex;

    public SimulinkFindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
        this.simulinkModelInfoIndex = simulinkModelInfoIndex;
    }

    /** Adjusts the finding locations by trying to resolve the qualified names to the resulting {@link ElementLocation} */
    public List<DetachedFinding> correctSimulinkLocations(List<DetachedFinding> findings) {
        if (findings.isEmpty()) {
            return findings;
        }
        // The first finding's path decides for the whole list; the list is assumed to come from a
        // single file.
        String path = findings.get(0).getLocation().getUniformPath();
        if (!SimulinkUtils.isSimulinkModelPath(path)) {
            return findings;
        }
        for (DetachedFinding finding : findings) {
            // Only qualified-name locations are replaced; other location types are kept as they
            // are, and the list is changed in place.
            if (finding.getLocation() instanceof QualifiedNameLocation) {
                finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation(), simulinkModelInfoIndex));
            }
        }
        return findings;
    }

    static public ElementLocation correctSimulinkLocation(QualifiedNameLocation location,
                                                          SimulinkModelInfoIndex simulinkModelInfoIndex) {
        String id = location.getQualifiedName();
        // Only the part after the first colon is used as the element ID; for example, "a:b:c"
        // becomes "b:c".
        if (id.contains(":")) {
            id = id.split(":", 2)[1];
        }
        try {
            return SimulinkCoderCodeGenerationSourceFileMapper.resolveSimulinkElementLocation(id, location, simulinkModelInfoIndex);
        } catch (StorageException e) {
            // If the lookup fails, the location falls back to the whole file rather than throwing.
            return new ElementLocation(location.getUniformPath());
        }
    }
}
