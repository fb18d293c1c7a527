package eu.galriro.check.framework.core.phase;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Access to one file's text, tokens and shallow entities, as checks and phases read them. */
public interface ITokenElementContext {

	/** Returns the uniform path of the file. */
	String getUniformPath();

	/** Returns the language of the file. */
	ELanguage getLanguage();

	/** Returns the file's text in the given view. */
	String getTextContent(ECodeViewOption.ETextViewOption view);

	/** Returns the file's tokens in the given view. */
	List<IToken> getTokens(ECodeViewOption view) throws CheckException;

	/** Returns the top-level shallow entities of the file in the given view. */
	List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException;

	/**
	 * Returns a single root entity of the file in the given view, whose children are the file's
	 * top-level shallow entities.
	 */
	default ShallowEntity getRootEntity(ECodeViewOption view) throws CheckException {
		return DocumentRootShallowEntity.wrapWithRootIfNecessary(new ArrayList<>(getAbstractSyntaxTree(view)),
				getUniformPath());
	}

	/** Returns the file's metadata of the given type, if the file has such metadata. */
	<T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataType);

	/** Returns the Simulink data (model or data dictionary) of the file. */
	ISimulinkContext getSimulinkContext();

	/** Returns the include and macro expansions of the file (empty unless the analysis provides them). */
	List<PreprocessorTokenReplacement> getPreprocessorExpansions();
}
