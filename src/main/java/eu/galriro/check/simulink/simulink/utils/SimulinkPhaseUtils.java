package eu.galriro.check.simulink.simulink.utils;

import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase.BlockIdDefinition;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Extracts the values of the Simulink extraction phases (file references, block IDs) from models and dictionaries. */
public class SimulinkPhaseUtils {

	/** The model parameter naming the data dictionary file of the model. */
	private static final String DATA_DICTIONARY_PARAMETER = "DataDictionary";

	private SimulinkPhaseUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the references of the model file: its own simple name (the file name without
	 * extension, by which other models refer to it), its data dictionary, the models referenced by
	 * model reference and subsystem reference blocks (by simple name) and the library blocks linked
	 * by reference blocks (by block ID).
	 */
	public static List<SimulinkFileReference> extractReferencesForModel(SimulinkModel model) {
		String uniformPath = model.getUniformPath();
		List<SimulinkFileReference> references = new ArrayList<>();
		references.add(SimulinkFileReference.modelSimpleFile(uniformPath,
				SimulinkUtils.extractSimpleFileName(uniformPath)));
		String dataDictionary = model.getParameter(DATA_DICTIONARY_PARAMETER);
		if (dataDictionary != null && !dataDictionary.isEmpty()) {
			references.add(SimulinkFileReference.dataDictionary(uniformPath, dataDictionary));
		}
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			String referencedModel = getReferencedModelName(block);
			if (referencedModel != null) {
				references.add(SimulinkFileReference.modelFile(uniformPath, block.buildQualifiedName(),
						SimulinkUtils.extractSimpleFileName(referencedModel)));
			} else if (block.isOfType("Reference") && block.getSourceBlock() != null) {
				references.add(SimulinkFileReference.libraryBlock(uniformPath, block.buildQualifiedName(),
						block.getSourceBlock()));
			}
		}
		return references;
	}

	/**
	 * Returns the references of the data dictionary file: its own file name (by which models and
	 * other dictionaries refer to it) and the dictionaries it references.
	 */
	public static List<SimulinkFileReference> extractReferencesForDataDictionary(SimulinkDataDictionary dictionary) {
		String uniformPath = dictionary.getUniformPath();
		List<SimulinkFileReference> references = new ArrayList<>();
		references.add(
				SimulinkFileReference.dictionarySimpleFile(uniformPath, UniformPathUtils.getElementName(uniformPath)));
		for (String subDictionary : dictionary.getSubDataDictionaries()) {
			references.add(SimulinkFileReference.dataDictionary(uniformPath, subDictionary));
		}
		return references;
	}

	/** Returns the IDs of all blocks of the model (including masked subsystem and chart contents). */
	public static List<BlockIdDefinition> getBlockIdDefinitions(SimulinkModel model) {
		List<BlockIdDefinition> definitions = new ArrayList<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			definitions.add(new BlockIdDefinition(model.getUniformPath(), block.getId()));
		}
		return definitions;
	}

	/** Returns the model a model reference or subsystem reference block refers to, or {@code null}. */
	private static @Nullable String getReferencedModelName(SimulinkBlock block) {
		if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
			return block.getParameter("ReferencedSubsystem");
		}
		String name = null;
		if (block.isOfType("ModelReference")) {
			name = block.getParameter("ModelName");
		}
		if (name == null || name.isEmpty()) {
			return null;
		}
		return name;
	}
}
