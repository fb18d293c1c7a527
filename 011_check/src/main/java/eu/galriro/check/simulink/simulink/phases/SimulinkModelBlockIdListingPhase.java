/*
 * Collects the block ids defined in Simulink model files so they can be looked up across files.
 * extract asks the file context for a model and, if there is one, passes it to
 * SimulinkPhaseUtils.getBlockIdDefinitions. Each id is held in a BlockIdDefinition that pairs the
 * file's uniform path with the id. createValue rebuilds the same object from a stored path and
 * value.
 */
package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.utils.SimulinkPhaseUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Collect the block ids defined in all Simulink models
 */
public class SimulinkModelBlockIdListingPhase
		implements IGlobalExtractionPhase<SimulinkModelBlockIdListingPhase.BlockIdDefinition, String> {

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.SIMULINK);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS);
	}

	@Override
	public List<BlockIdDefinition> extract(ITokenElementContext fileContext) {
		Optional<SimulinkModel> model = fileContext.getSimulinkContext().getSimulinkModelForModelFile();
		// Files without a model yield an empty list, and Optional.map also turns a null result
		// into that empty list, so this method never returns null.
		return model.map(SimulinkPhaseUtils::getBlockIdDefinitions).orElse(Collections.emptyList());
	}

	@Override
	public BlockIdDefinition createValue(String uniformPath, String value, String additionalInformation) {
		// additionalInformation is dropped because BlockIdDefinition always reports an empty
		// string for it.
		return new BlockIdDefinition(uniformPath, value);
	}

	/** The block id defined at a location in the model */
	@IndexValueClass
	public static class BlockIdDefinition implements IExtractedValue<String> {

		public final String uniformPath;
		private final String blockId;

		/** Constructor */
		public BlockIdDefinition(String uniformPath, String blockId) {
			this.uniformPath = uniformPath;
			this.blockId = blockId;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return blockId;
		}

		@Override
		public String getAdditionalInformation() {
			// Always empty, so a definition carries nothing beyond its path and id.
			return "";
		}
	}

}
