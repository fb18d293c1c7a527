/*
 * Walks a file's parsed PHP entities with a visitor that records namespace-qualified names of
 * declared types, functions and constants, then hands those names to toTypes.
 */
package com.melnevo.index.dependencies.php;

import com.melnevo.index.dependencies.ShallowEntityTypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Type extractor for PHP.
 */
public class PhpTypeExtractor extends ShallowEntityTypeExtractorBase {

    @Override
    protected List<Type> extractTypes(List<ShallowEntity> entities) {
        // A new visitor per call, because it keeps collected names and the namespace stack between
        // visits.
        TypeExtractingPhpShallowEntityVisitor visitor = new TypeExtractingPhpShallowEntityVisitor();
        ShallowEntity.traverse(entities, visitor);
        return toTypes(visitor.getTypes());
    }
}
