package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * <p>
 * Extracts with some overapproximation the identifiers used in a Simulink model and maps them
 * together with the identifiers defined in the model workspace.
 */
public class SimulinkModelUsedIdentifiersPhase
		implements IGlobalExtractionPhase<SimulinkModelUsedIdentifiersPhase.ModelIdentifiersValue, SimulinkModelUsedIdentifiersPhase.ModelIdentifiers> {

	@Override
	public List<ModelIdentifiersValue> extract(ITokenElementContext fileContext) {
		// Only model files are processed; any other file yields an empty list.
		SimulinkModel model = fileContext.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return Collections.emptyList();
		}

		Set<String> usedIdentifiers = collectUsedIdentifiers(model);
		Set<String> definedIdentifiers = model.modelWorkspace.getEntryNames();

		// Exactly one value per model file, carrying both identifier sets in the additional
		// information.
		return Collections.singletonList(new ModelIdentifiersValue(fileContext.getUniformPath(),
				new ModelIdentifiers(usedIdentifiers, definedIdentifiers)));
	}

	@Override
	public ModelIdentifiersValue createValue(String uniformPath, String value,
			ModelIdentifiers additionalInformation) {
		// The value string is ignored because ModelIdentifiersValue always stores an empty value;
		// all data travels in the additional information.
		return new ModelIdentifiersValue(uniformPath, additionalInformation);
	}

	/** {@inheritDoc}. */
	@Override
	public boolean needsAccessByValue() {
		// Values are only looked up by path, since getValue is always empty.
		return false;
	}

	/** {@inheritDoc}. */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.SIMULINK);
	}

	/** {@inheritDoc}. */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS);
	}
	
	private static Set<String> collectUsedIdentifiers(SimulinkModel model) {
		// A set removes duplicates when the same identifier appears in several blocks, ports or
		// lines.
		Set<String> possibleIdentifiers = new HashSet<>();
		// XXX: This approach might overapproximate the identifiers because we don't know if a subsystem/library/etc.
		// is used by the parent model.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Each block contributes identifiers from its own parameters, its in and out ports,
			// and the lines it contains.
			possibleIdentifiers.addAll(collectBlockParameterIdentifiers(block));
			possibleIdentifiers.addAll(collectInOutPortParameterIdentifiers(block));
			possibleIdentifiers.addAll(collectLineParameterIdentifiers(block));
		}

		return possibleIdentifiers;
	}

	private static Set<String> collectBlockParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();
		for (String parameterKey : block.getParameterNames()) {
			// Name, the source block of a Reference block and the referenced subsystem of a
			// SubSystem block are skipped because they name a specific scope rather than a used
			// identifier.
			if (shouldIgnoreBlockParameter(block, parameterKey)) {
				continue;
			}

			String parameterValue = block.getParameter(parameterKey);

			Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
			possibleIdentifiers.addAll(possibleIdentifiersForParameter);
		}
		return possibleIdentifiers;
	}

	private static boolean shouldIgnoreBlockParameter(SimulinkBlock block, String parameterKey) {
		// These parameter types refer to a specific scope and as such shouldn't be considered
		if (parameterKey.equals("Name")) { // The block name is often not set to the content of another identifier
			return true;
		} else if (block.isOfType("Reference")) {
			// For Reference blocks only SourceBlock is skipped; every other parameter is still
			// scanned.
			return parameterKey.equals("SourceBlock");
		} else if (block.isOfType("SubSystem")) {
			return parameterKey.equals("ReferencedSubsystem");
		}
		return false;
	}

	private static Set<String> collectInOutPortParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();

		// In and out ports are merged into one set so each port object is scanned once.
		Set<SimulinkPortBase> inAndOutPorts = Stream.concat(block.getInPorts().stream(), block.getOutPorts().stream())
				.collect(Collectors.toSet());
		for (SimulinkPortBase inOutPort : inAndOutPorts) {
			for (String parameterKey : inOutPort.getParameterNames()) {
				// Unlike block parameters, no port parameter is ignored, not even a name.
				String parameterValue = inOutPort.getParameter(parameterKey);

				Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
				possibleIdentifiers.addAll(possibleIdentifiersForParameter);
			}
		}
		
		return possibleIdentifiers;
	}

	private static Set<String> collectLineParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();

		for (SimulinkLine line : block.getContainedLines()) {
			for (String parameterKey : line.getParameterNames()) {
				// Every line parameter is scanned without exclusions.
				String parameterValue = line.getParameter(parameterKey);

				Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
				possibleIdentifiers.addAll(possibleIdentifiersForParameter);
			}
		}

		return possibleIdentifiers;
	}

	/**
	 * Extracts all possible identifiers used by a Simulink expression and returns these together with the parameter value itself.
	 * For example, for the parameter value {@code "Superman + Batman"} "Superman", "Batman" and "Superman + Batman" are
	 * returned as possible identifiers.
	 */
	public static Set<String> getPossibleIdentifiersFromParameterValue(String parameterValue) {
		Set<String> possibleIdentifiers = new HashSet<>();

		// Null or empty values give an empty set, so the whole value is never added as an
		// identifier.
		if (parameterValue == null || parameterValue.isEmpty()) {
			return possibleIdentifiers;
		}

		// The complete value is also a possible identifier
		possibleIdentifiers.add(parameterValue);
		
		// The value is scanned as MATLAB code; only tokens of type IDENTIFIER are kept, so numbers
		// and operators are dropped. For "a + 2" the result is "a + 2" and "a".
		List<IToken> tokens = ScannerUtils.getTokens(parameterValue, ELanguage.MATLAB, parameterValue);
		
		Set<String> identifier = tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText).collect(Collectors.toSet());
		possibleIdentifiers.addAll(identifier);

		return possibleIdentifiers;
	}

	/** 
	 * Contains for a model (uniform path) an over approximation of the identifiers
	 * used anywhere in the model and the identifiers defined in the model workspace
	 */
	@IndexValueClass
	public static class ModelIdentifiersValue implements IExtractedValue<ModelIdentifiers> {

		private final String uniformPath;
		private final ModelIdentifiers modelIdentifiers;

		private ModelIdentifiersValue(String uniformPath, ModelIdentifiers modelIdentifiers) {
			this.uniformPath = uniformPath;
			this.modelIdentifiers = modelIdentifiers;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			// The value is always empty; the identifiers are only reachable through the additional
			// information.
			return "";
		}

		@Override
		public ModelIdentifiers getAdditionalInformation() {
			return modelIdentifiers;
		}
	}
	
	/** @see ModelIdentifiersValue */
	@IndexValueClass
	public static class ModelIdentifiers implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Set<String> usedIdentifiers;
		private final Set<String> definedIdentifiers;

		private ModelIdentifiers(Set<String> usedIdentifiers, Set<String> definedIdentifiers) {
			// Both sets are copied so later changes to the caller's sets, such as the workspace
			// entry names, do not alter the stored value.
			this.usedIdentifiers = new HashSet<>(usedIdentifiers);
			this.definedIdentifiers = new HashSet<>(definedIdentifiers);
		}

		/** Returns a set of possible identifiers used in the model */
		public Set<String> getUsedIdentifiers() {
			// The stored set itself is returned, so changes by the caller alter this instance.
			return usedIdentifiers;
		}

		/** @return a set of identifiers defined in the model workspace */
		public Set<String> getDefinedIdentifiers() {
			return definedIdentifiers;
		}
	}
	
}
