package com.melnevo.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for ABAP type names. */
final class AbapTypeNameUtils {

    /**
     * Keys are the shallow entity subtypes a type entity may carry; a subtype missing here fails
     * the assertion in getTypeEntityName rather than yielding a null kind.
     */
    private static final Map<String, EAbapObjectType> SUBTYPE_TO_OBJECTTYPE_MAP = Stream.of(
            new AbstractMap.SimpleEntry<String, EAbapObjectType>("interface definition", EAbapObjectType.INTF),
            new AbstractMap.SimpleEntry<String, EAbapObjectType>("class definition", EAbapObjectType.CLAS),
            new AbstractMap.SimpleEntry<String, EAbapObjectType>("types", EAbapObjectType.TYPE))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

    private static final String INNER_TYPE_SEPARATOR = ".";

    /** Build the type name for the given {@link ShallowEntity} type. */
    public static String buildTypeName(String uniformPath, ShallowEntity typeEntity) throws SolmeRioException {
        String typeName = getTypeEntityName(typeEntity);

        // Type entities can only have these three subtypes, which is asserted
        // when the entity name is determined
        EAbapObjectType typeKind = SUBTYPE_TO_OBJECTTYPE_MAP.get(typeEntity.getSubtype());

        ParsedAbapElementPath pathOfContainingElement = new ParsedAbapElementPath(uniformPath, false);
        UniqueAbapElementName elementName = pathOfContainingElement.getElementName();

        // Check if this type entity is the top-level entity. In this case,
        // the uniform path basically is the type's name.
        if (typeName.toUpperCase().equals(elementName.getObjectName()) && typeKind == elementName.getObjectType()) {
            return elementName.getUniqueName();
        }

        // Any type that is not the object itself is qualified with its container, e.g. a local
        // type "ty_x" in class ZCL_A becomes the container's unique name + ".TY_X@TYPE".
        return buildInnerTypeName(pathOfContainingElement, typeName, typeKind);
    }

    /** Build the type name for the given inner type. */
    public static String buildInnerTypeName(String outerTypeUniqueName, String innerTypeName,
            EAbapObjectType innerTypeKind) {
        String fullInnerTypeName = innerTypeName.toUpperCase();
        if (innerTypeKind != null) {
            // A null kind leaves the name without the "@KIND" suffix; callers that pass no kind
            // get just "OUTER.NAME".
            fullInnerTypeName = fullInnerTypeName + "@" + innerTypeKind.name();
        }
        return outerTypeUniqueName + INNER_TYPE_SEPARATOR + fullInnerTypeName;
    }

    /** Build the type name for the given inner type. */
    public static String buildInnerTypeName(ParsedAbapElementPath pathOfContainingElement, String localTypeName,
            EAbapObjectType localTypeKind) {
        UniqueAbapElementName elementName = pathOfContainingElement.getElementName();
        // Inside a class or interface the container is the class itself, not the include or method
        // the path points to, so all local types of one class share one prefix.
        if (pathOfContainingElement.isClassOrInterface()) {
            elementName = new UniqueAbapElementName(pathOfContainingElement.getClassName(),
                    pathOfContainingElement.getElementName().getObjectType());
        } else if (pathOfContainingElement.isFunctionGroup()) {
            // Types inside any function module of a group are attributed to the function group, so
            // they resolve identically across its modules.
            elementName = new UniqueAbapElementName(pathOfContainingElement.getFunctionGroup(), EAbapObjectType.FUGR);
        }

        return buildInnerTypeName(elementName.getUniqueName(), localTypeName, localTypeKind);
    }

    /**
     * Get name from type entity. Normally this is the entity's name. Entities
     * without a name that start with TYPES followed by an identifier get the
     * name from that identifier instead.
     */
    private static String getTypeEntityName(ShallowEntity typeEntity) throws SolmeRioException {
        // Runs first so that buildTypeName can rely on the map lookup returning a non-null kind.
        CCSMAssert.isTrue(SUBTYPE_TO_OBJECTTYPE_MAP.keySet().contains(typeEntity.getSubtype()),
                "Entity of subtype " + typeEntity.getSubtype() + " not expected as type entity");

        if (typeEntity.getName() != null) {
            return typeEntity.getName().toUpperCase();
        } else if (TokenStreamUtils.startsWith(typeEntity.ownStartTokens(), ETokenType.TYPES,
                ETokenType.IDENTIFIER)) {
            // Index 1 is the identifier right after TYPES, guaranteed present by the startsWith
            // check above.
            return typeEntity.ownStartTokens().get(1).getText().toUpperCase();
        } else {
            throw new SolmeRioException("Unable to identify name of type entity " + typeEntity);
        }
    }

    private AbapTypeNameUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

}
