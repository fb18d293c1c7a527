package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionParser;
import eu.galriro.check.matlab.MatlabActionParserException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Helpers for checks on Simulink models. */
public class SimulinkCheckUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private SimulinkCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the model file ({@code .mdl} or {@code .slx}) with the given content on its own: other
	 * models and libraries it refers to are not loaded, so library links stay unresolved.
	 */
	public static SimulinkModel parseModelFromByteArrayWithoutRelatedModels(String uniformPath, byte[] content)
			throws IOException, SimulinkModelBuildingException {
		return SimulinkUtils.parseModelFromByteArray(content, uniformPath, simpleName -> null);
	}

	/**
	 * Parses MATLAB action language tokens (e.g. of a Stateflow label) into an AST. Tokens that
	 * cannot be parsed give an empty result; the failure is logged with the location of the code.
	 */
	public static Optional<MatlabActionAstNode> parseMatlabTokens(List<IToken> tokens, QualifiedNameLocation location) {
		try {
			return Optional.of(MatlabActionParser.parse(tokens));
		} catch (MatlabActionParserException e) {
			LOGGER.debug("Could not parse MATLAB code at " + location.toLocationString() + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}
}
