/*
 * Acts as a global extraction phase for Java, Kotlin and Groovy that turns each file into one
 * `ClassInfo` per class, record or enum it declares, including nested ones. `extract` reads the
 * package name from the filtered syntax tree, collects the matching type entities and then builds
 * each info. Each info records the name token's location and whether a considered type encloses
 * it. `ClassInfo` exposes the class name as its value and a `DeclarationLocation` as its
 * additional information. `createValue` rebuilds an info from that stored pair.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 *  Collects classes, which are declared at the global scope (i.e., at the package level) or
 *  nested into other classes, records, or enums.
 */
public class CollectClassesPhase
		implements IGlobalExtractionPhase<CollectClassesPhase.ClassInfo, CollectClassesPhase.ClassInfo.DeclarationLocation> {

	/**
	 * Serves two purposes: selecting which types are collected and deciding nestedness. Only an
	 * enclosing type with one of these subtypes makes a type count as nested.
	 */
	private static final Set<String> CONSIDERED_SUBTYPES = Set.of("class", "record", "enum", "enum class");

	private static final JavaLanguageFeatureParser FEATURE_PARSER = LanguageFeatureParser.JAVA;

	/**
	 * Used as the package name when the syntax tree yields no package declaration.
	 */
	private static final String DEFAULT_PACKAGE_NAME = "Default Package";

	/**
	 * Nested types are kept in the list; they are only marked as such later through `isNested`.
	 */
	private static List<ShallowEntity> extractClasses(ITokenElementContext fileContext) throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfType(
						fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED), EShallowEntityType.TYPE)
				.stream().filter(entity -> CONSIDERED_SUBTYPES.contains(entity.getSubtype()))
				.toList();

	}

	private static boolean isNested(ShallowEntity type) {
		// Searches the parents of the type for one that is itself a considered type.
		Optional<ShallowEntity> parentType = ShallowEntityTraversalUtils.findParentEntity(type,
				parent -> parent.getType() == EShallowEntityType.TYPE
						&& CONSIDERED_SUBTYPES.contains(parent.getSubtype()));
		return parentType.isPresent();
	}

	private static List<ClassInfo> buildClassInfos(
			String uniformPath,
			String packageName,
			List<ShallowEntity> types)
			throws CheckException {

		List<ClassInfo> collectedClassInfos = new ArrayList<>(types.size());
		for (ShallowEntity entity : types) {
			// The name token is the first identifier whose text equals the entity name, so in
			// `class Foo extends Bar` it is `Foo`.
			Optional<IToken> nameTokenOp = entity.ownStartTokens().stream()
					.filter((token) -> token.getType() == ETokenType.IDENTIFIER && token.getText().equals(entity.getName()))
					.findFirst();
			// A missing name token aborts extraction for the whole file with a `CheckException`
			// that shows the head tokens.
			IToken nameToken = nameTokenOp.orElseThrow(() -> new CheckException(
					String.format("Cannot find identifier token for `%s`", entity.ownStartTokens())));
			TextRegionLocation location = new TextRegionLocation(uniformPath, nameToken.getOffset(),
					nameToken.getEndOffset(), nameToken.getLineNumber() + 1, nameToken.getLineNumber() + 1);
			collectedClassInfos.add(new ClassInfo(entity.getName(), packageName, isNested(entity), location));
		}
		return collectedClassInfos;
	}

	@Override
	public List<ClassInfo> extract(ITokenElementContext fileContext) throws CheckException {
		List<ShallowEntity> ast = fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED);

		// The Java feature parser is used for the package name even for Kotlin and Groovy files.
		String packageName = FEATURE_PARSER.getPackageName(ast).orElse(DEFAULT_PACKAGE_NAME);
		List<ShallowEntity> classes = extractClasses(fileContext);
		return buildClassInfos(fileContext.getUniformPath(), packageName, classes);
	}

	@Override
	public ClassInfo createValue(String uniformPath, String value, ClassInfo.DeclarationLocation additionalInformation) {
		// Only the name and the stored location are needed; the uniform path is later read back
		// from that location.
		return new ClassInfo(value, additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN, ELanguage.GROOVY);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * Stores information about a class.
	 */
	@IndexValueClass
	public static class ClassInfo implements IExtractedValue<ClassInfo.DeclarationLocation> {

		/**
		 * Becomes the extracted value and the key under which the info is indexed.
		 */
		private final String className;
		/**
		 * Bundles package, nesting flag and text region so that all three survive indexing as one
		 * serializable value.
		 */
		private final DeclarationLocation classLocation;

		/** Creates the class info from the details of its declaration. */
		private ClassInfo(String className, String classPackage, boolean isNested,
						  TextRegionLocation classLocation) {
			this.className = className;
			// The package and nesting flag are wrapped into the location record here, so both
			// constructors leave the info in the same shape.
			this.classLocation = new DeclarationLocation(classPackage, isNested, classLocation);
		}

		/** Creates the class info from an existing declaration location. */
		private ClassInfo(String className, DeclarationLocation classLocation) {
			this.className = className;
			this.classLocation = classLocation;
		}

		@Override
		public String getUniformPath() {
			// The uniform path is not stored separately; it always comes from the declaration's
			// text region.
			return classLocation.location.getUniformPath();
		}

		@Override
		public String getValue() {
			return className;
		}

		@Override
		public DeclarationLocation getAdditionalInformation() {
			return classLocation;
		}

		/**
		 * Additional information about where the class is located.
		 */
		@IndexValueClass
		public static record DeclarationLocation(
				String packageName,
				boolean isNested,
				TextRegionLocation location) implements Serializable {}
	}

}
