package eu.galriro.check.simulink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.CheckTestUtils.CollectingContext;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.SimulinkCheckUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;

/**
 * Runs a Simulink check on a small {@code .mdl} and a Stateflow check on a small {@code .slx}
 * through the registry, with the model loaded into the check context as for indexed files, and
 * expects the known finding at the faulty block or state.
 */
class SimulinkChecksTest {

	/** Loads the model resource into a context, runs the check with the given id and returns its findings. */
	private List<IndexFinding> runCheck(String checkId, String resource)
			throws CheckException, IOException, SimulinkModelBuildingException {
		byte[] content;
		try (InputStream stream = getClass().getResourceAsStream(resource)) {
			content = stream.readAllBytes();
		}
		String uniformPath = "models/" + resource;
		CheckInstance instance = CheckRegistry.getInstance().instantiateCheck(checkId);
		try (CollectingContext context = new CollectingContext()) {
			context.reset(uniformPath, ELanguage.SIMULINK, "", List.of(), null);
			context.setSimulinkModel(SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath, content));
			instance.initializeAndSetContext(context);
			instance.execute();
			return context.findings;
		}
	}

	/** Asserts a single finding with the given message at the element with the given qualified name. */
	private static void assertSingleFinding(List<IndexFinding> findings, String message, String qualifiedName) {
		assertEquals(1, findings.size());
		assertEquals(message, findings.get(0).getMessage());
		assertEquals(qualifiedName, ((QualifiedNameLocation) findings.get(0).getLocation()).getQualifiedName());
	}

	@Test
	void blockShadowInMdl() throws Exception {
		assertSingleFinding(runCheck("cqse.maab.jc_0604", "shadow.mdl"),
				"Block shadow is visible but shall be turned off", "shadow/Gain");
	}

	@Test
	void exitActionInSlxChart() throws Exception {
		assertSingleFinding(runCheck("cqse.jmaab.jc_0740", "actions.slx"),
				"Stateflow state `Busy` contains action type `exit` in line 3", "actions/Chart:2:2");
	}
}
