package eu.galriro.check.objc;

import eu.galriro.check.cpp.HeaderFileCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Objective-C check that makes sure that method return types, method arguments,
 * and properties are annotated using nullability annotations.
 */
@Check(id = "cqse-objc-nullability-annotations", languages = { ELanguage.OBJECTIVE_C,
        ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ObjCNullabilityAnnotationsCheck extends HeaderFileCheckBase {

    /**
     * Default format string to instantiate a finding with, introduces the
     * description of the operand that is associated with the finding.
     */
    private static final String FINDING_MESSAGE = "%s should be annotated with nullability annotations";

    /** NS_ASSUME_NONNULL_BEGIN */
    private static final String NONNULL_REGION_BEGIN = "NS_ASSUME_NONNULL_BEGIN";

    /** NS_ASSUME_NONNULL_END */
    private static final String NONNULL_REGION_END = "NS_ASSUME_NONNULL_END";

    /** Represents the collection of nullability annotations */
    private static final Set<ETokenType> NULLABILITY_ANNOTATIONS = EnumSet.of(ETokenType.NULLABLE, ETokenType.NONNULL);

    /** Extractor for extracting method arguments */
    private final ITypeInfoExtractor extractor;

    /**
     * Constructor to initialize the extractor. We always assume
     * {@link ELanguage#OBJECTIVE_CPP}.
     */
    public ObjCNullabilityAnnotationsCheck() {
        // The single extractor is built for Objective-C++ even for Objective-C files, on the
        // assumption that it also covers Objective-C syntax.
        extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(ELanguage.OBJECTIVE_CPP, null);
    }

    /** Checks if the given entity is in a nonnull region. */
    private boolean entityInAuditedRegion(ShallowEntity entity) {

        // The scan walks the file's token list rather than the entity tree, because the region
        // macros are plain tokens that may sit outside any entity.
        List<IToken> tokens = entity.getAllTokensOfFile();

        // Iterate over tokens backwards starting from the start index of the entity.
        // If NONNULL_REGION_BEGIN is found, the entity is inside the nonnull region.
        // If NONNULL_REGION_END is found, the entity is outside the nonnull region.
        for (int i = entity.getStartTokenIndex() - 1; i >= 0; i--) {
            if (Objects.equals(tokens.get(i).getText(), NONNULL_REGION_BEGIN)) {
                return true;
            }
            if (Objects.equals(tokens.get(i).getText(), NONNULL_REGION_END)) {
                return false;
            }
        }
        // With no macro before the entity, including an entity starting at token 0, it is treated
        // as outside the region and is checked.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void executeHeaderCheck() throws CheckException {

        // The filtered view is used instead of the configured code view option. Block expressions
        // are methods by type but are excluded, and properties are selected by subtype whatever
        // their type.
        List<ShallowEntity> methodOrPropertyDefs = ShallowEntityTraversalUtils.selectEntities(
                context.getAbstractSyntaxTree(ECodeViewOption.FILTERED),
                entity -> (entity.getType() == EShallowEntityType.METHOD
                        && !Objects.equals(entity.getSubtype(), "block expression"))
                        || Objects.equals(entity.getSubtype(), "property"));

        for (ShallowEntity entity : methodOrPropertyDefs) {
            if (entityInAuditedRegion(entity)) {
                // Entities inside an assume-nonnull region are skipped entirely, covering both
                // their parameters and their return types.
                continue;
            }

            checkPropertiesAndMethodParameters(entity);

            // Extend method checks to include the return type of all methods
            if (entity.getType() == EShallowEntityType.METHOD) {
                checkMethodReturnType(entity);
            }
        }

    }

    /** Checks the nullability annotations of method and property parameters. */
    private void checkPropertiesAndMethodParameters(ShallowEntity entity) {

        // The extractor yields parameters for methods and the declared variable for properties,
        // which is why both go through this one method.
        List<TypedVariable> arguments = Objects.requireNonNull(extractor).extract(entity);
        for (TypedVariable variable : arguments) {
            // Only pointer types, recognised by a trailing "*" after generic arguments are
            // stripped, need an annotation; scalars and id without "*" are not reported.
            if (variable.getTypeNameWithoutGenericTypeParameter().endsWith("*")) {
                List<IToken> modifiers = variable.getModifiers();
                // If the modifiers do not contain any nullability annotations, create a finding.
                if (modifiers.stream().map(IToken::getType).noneMatch(NULLABILITY_ANNOTATIONS::contains)) {
                    // The label depends on the entity type: any non-method entity reaching here is
                    // a property.
                    String argumentType = (entity.getType() == EShallowEntityType.METHOD) ? "Parameter `" : "Property `";
                    argumentType += variable.getVariableName() + "`";

                    // The finding is placed on the entity's first line, not on the parameter
                    // itself, so several findings may share one line.
                    buildFinding(String.format(FINDING_MESSAGE, argumentType),
                        buildLocation().forLine(entity.getStartLine())).createAndStore();
                }
            }
        }
    }

    /** Check the nullability annotations of the method return type. */
    private void checkMethodReturnType(ShallowEntity entity) {

        Pair<List<IToken>, String> methodReturnTypeWithModifiers = LanguageFeatureParser.OBJECTIVE_CPP
                .getReturnTypeAndModifiers(entity);

        // A null result means no return type could be parsed, which is then treated as nothing to
        // check.
        if (methodReturnTypeWithModifiers == null) {
            return;
        }

        List<IToken> modifiers = methodReturnTypeWithModifiers.getFirst();
        String returnType = methodReturnTypeWithModifiers.getSecond();

        // The same pointer rule as for parameters: only a return type ending in "*" requires
        // nullable or nonnull.
        if (returnType != null && returnType.endsWith("*")) {
            // If the modifiers do not contain any nullability annotations, create a finding.
            if (modifiers.stream().map(IToken::getType).noneMatch(NULLABILITY_ANNOTATIONS::contains)) {
                buildFinding(String.format(FINDING_MESSAGE,
                        "Method `" + entity.getName() + "` return type"),
                        buildLocation().forLine(entity.getStartLine())).createAndStore();
            }
        }
    }
}
