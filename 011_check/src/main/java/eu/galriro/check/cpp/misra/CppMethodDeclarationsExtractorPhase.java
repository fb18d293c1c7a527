/*
 * Turns each named METHOD entity of a file's filtered, preprocessed shallow parse into a
 * FunctionDeclaration. Each one holds the file's uniform path, the declared name and a
 * serializable bundle of split parameter tokens, the whole entity's location and its signature
 * location. extract builds values from parsed entities. createValue builds one directly from a
 * path, a name and an existing bundle, so both private constructors end in the same three fields.
 * getLocationOfParameter is a static helper that turns one parameter's token list into a text
 * region.
 */
package eu.galriro.check.cpp.misra;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Extracts C++ function declarations.
 */
public class CppMethodDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppMethodDeclarationsExtractorPhase.FunctionDeclaration, CppMethodDeclarationsExtractorPhase.FunctionDeclaration.FunctionDeclarationAdditionalInformation> {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<FunctionDeclaration> extract(ITokenElementContext tokenElementContext)
			throws CheckException {
		// Stays empty when the file has no named METHOD entities, so an empty list is returned
		// rather than null.
		List<FunctionDeclaration> externDeclarations =  new ArrayList<>();

		// Runs the path query "//METHOD" over the root entities of the filtered, preprocessed
		// view, the same view whose offsets and lines end up in the stored locations.
		List<ShallowEntity> declarations = CheckImplementationBase.select(tokenElementContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), "//METHOD");

		for (ShallowEntity declaration : declarations) {
			// Nameless entities are skipped because the entity-based FunctionDeclaration
			// constructor asserts a non-null name. Lambda and block expressions are skipped
			// silently, and any other nameless entity is only logged.
			if (declaration.getName() == null) {
				if(!Objects.equals(declaration.getSubtype(), "lambda expression") && !Objects.equals(declaration.getSubtype(), "block expression")) {
					LOGGER.warn("Can not store function declaration for function without name "
								+ tokenElementContext.getUniformPath() + ":" + declaration.getStartLine()
								+ ". This function will be invisible to some custom checks.");
				}
			}
			else {
				// Each stored value carries its file's uniform path, so values from different
				// files with the same declared name can still be told apart.
				externDeclarations.add(new FunctionDeclaration(tokenElementContext.getUniformPath(), declaration));
			}
		}
		return externDeclarations;
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	/**
	 * Extracts the parameters of the given method and returns them as mutable list.
	 */
	private static ArrayList<ArrayList<IToken>> extractParameters(ShallowEntity entity) {
		// Copies each split parameter into a fresh ArrayList so the result has the concrete
		// ArrayList-of-ArrayList type that the serializable additional-information field declares.
		ArrayList<ArrayList<IToken>> parameters = new ArrayList<>();
		for (List<IToken> parameter : LanguageFeatureParser.CPP.getSplitParameterTokens(entity)) {
			parameters.add(new ArrayList<>(parameter));
		}
		return parameters;
	}

	@Override
	public FunctionDeclaration createValue(String uniformPath, String declaredName,
			FunctionDeclaration.FunctionDeclarationAdditionalInformation additionalInformation) {
		return new FunctionDeclaration(uniformPath, declaredName, additionalInformation);
	}

	/** Extracts the location of the given parameter. */
	public static TextRegionLocation getLocationOfParameter(String uniformPath, List<IToken> parameter) {
		// An empty parameter has no last token, so the precondition throws
		// IllegalArgumentException before parameter.get(0) could fail.
		IToken last = CollectionUtils.getLast(parameter);
		Preconditions.checkArgument(last != null, "Parameters is not allowed to be empty.");

		// endOffset is the offset of the last token itself, not the end of its text. For a
		// parameter "int x", the region ends where "x" begins.
		int startOffset = parameter.get(0).getOffset();
		int endOffset = last.getOffset();
		int startLine = parameter.get(0).getLineNumber() + 1;
		int endLine = last.getLineNumber() + 1;
		return new TextRegionLocation(uniformPath, startOffset, endOffset, startLine, endLine);
	}

	/** Represents the location of a C++ function declaration. */
	@IndexValueClass
	public static class FunctionDeclaration
			implements IExtractedValue<FunctionDeclaration.FunctionDeclarationAdditionalInformation> {

		/** {@link ITokenElementContext#getUniformPath()} */
		private final String uniformPath;

		/** {@link ShallowEntity#getName()} */
		private final String declaredName;

		/** {@link #getAdditionalInformation()} */
		private final FunctionDeclarationAdditionalInformation additionalInformation;

		private FunctionDeclaration(String uniformPath, ShallowEntity declaration) {
			this.uniformPath = uniformPath;
			// Repeats the null-name filter from extract as an assertion, because this constructor
			// is the only place the name is read from the entity.
			CCSMAssert.isNotNull(declaration.getName(),"Can not store function declaration for function without name "
							+ uniformPath + ":" + declaration.getStartLine());
			this.declaredName = declaration.getName();
			// Parameters, whole-entity location and signature location are all computed once here
			// and stored. The getters below only read this bundle.
			this.additionalInformation = new FunctionDeclarationAdditionalInformation(
					extractParameters(declaration),
					new TextRegionLocation(uniformPath, declaration.getStartOffset(), declaration.getEndOffset(),
							declaration.getStartLine(), declaration.getEndLine()),
					CppCheckUtils.extractSignatureLocationFrom(uniformPath, declaration));
		}

		private FunctionDeclaration(String uniformPath, String declaredName,
				FunctionDeclarationAdditionalInformation additionalInformation) {
			this.uniformPath = uniformPath;
			this.declaredName = declaredName;
			this.additionalInformation = additionalInformation;
		}

		/**
		 * Returns {@link ITokenElementContext#getUniformPath()} of the file this
		 * symbol was declared in.
		 */
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return declaredName;
		}

		@Override
		public FunctionDeclarationAdditionalInformation getAdditionalInformation() {
			return additionalInformation;
		}

		/** Returns the parameters of this symbol. */
		public ArrayList<ArrayList<IToken>> getParameters() {
			// Returns the stored list itself, not a copy, so any change a caller makes is seen by
			// every later reader of this declaration.
			return additionalInformation.parameters;
		}

		/**
		 * Returns the location of this symbol.
		 */
		public TextRegionLocation getLocation() {
			return additionalInformation.location;
		}

		/** Returns the location of the signature of this symbol. */
		public TextRegionLocation getSignatureLocation() {
			return additionalInformation.signatureLocation;
		}

		/** {@link FunctionDeclaration#getAdditionalInformation()} */
		@IndexValueClass
		public static final class FunctionDeclarationAdditionalInformation implements Serializable {

			/**
			 * Keeps the serialized form identifiable for this bundle of parameters and locations.
			 */
			private static final long serialVersionUID = 1L;

			/** {@link FunctionDeclaration#getParameters()} */
			private final ArrayList<ArrayList<IToken>> parameters;

			/** {@link FunctionDeclaration#getLocation()} */
			private final TextRegionLocation location;

			/** {@link FunctionDeclaration#getSignatureLocation()} */
			private final TextRegionLocation signatureLocation;

			private FunctionDeclarationAdditionalInformation(ArrayList<ArrayList<IToken>> parameters,
					TextRegionLocation location, TextRegionLocation signatureLocation) {
				this.parameters = parameters;
				this.location = location;
				this.signatureLocation = signatureLocation;
			}
		}
	}
}
