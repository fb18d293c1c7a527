/*
 * Shared helpers for test extraction strategies. They fingerprint an entity by hashing its token
 * texts, widen a test's location to the comment block directly above it, and combine both into a
 * TestImplementation. They also turn a token element path plus unescaped name segments into a
 * test-implementation uniform path.
 */
package com.melnevo.index.tests.extractor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.melnevo.index.testimpact.TestImplementation;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class TestCaseExtractionUtils {

    /**
     * Token texts are concatenated and hashed with 128-bit Murmur3, and the hex string is
     * returned. Identical token texts give the same hash, and any change in a token's text gives a
     * different string.
     */
    public static @NonNull String buildImplementationHash(ShallowEntity shallowEntity) {
        String concatenatedTokens = TokenStreamTextUtils.concatTokenTexts(shallowEntity.includedTokens());
        return Hashing.murmur3_128().hashString(concatenatedTokens, StandardCharsets.UTF_8).toString();
    }

    public static @NonNull TextRegionLocation createCommentIncludingLocationForShallowEntity(
            TokenElementTransformContext context, ShallowEntity rawOrNonRawShallowEntity,
            TextRegionLocation rawTestLocation, Function<Integer, Integer> toNonRaw) {
        // Annotations and decorators directly before the entity are skipped, so
        // that comments preceding them are included in the location.
        ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(rawOrNonRawShallowEntity);
        // toNonRaw maps entity offsets into the token offset space. It is identity for non-raw
        // entities and getNonRawOffset for raw ones.
        int endCommentSearchOffset = toNonRaw.apply(rawOrNonRawShallowEntity.getStartOffset());
        while (previousEntity != null && isAnnotationOrDecorator(previousEntity)) {
            endCommentSearchOffset = toNonRaw.apply(previousEntity.getStartOffset());
            previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(previousEntity);
        }

        // If no entity precedes the test, the comment search starts at the beginning of the file.
        int commentSearchStartOffset = 0;
        if (previousEntity != null) {
            // When the test is the first child, the previous entity is its parent, so the search
            // starts at the parent's start rather than at its end, which would lie after the test.
            if (previousEntity.equals(rawOrNonRawShallowEntity.getParent())) {
                commentSearchStartOffset = rawOrNonRawShallowEntity.getParent().getStartOffset();
            } else {
                commentSearchStartOffset = previousEntity.getEndOffset();
            }
        }

        int startCommentSearchOffset = toNonRaw.apply(commentSearchStartOffset);

        List<IToken> searchTokens = TokenStreamUtils.getTokensBetween(context.getTokens(), startCommentSearchOffset,
                endCommentSearchOffset);
        int startOffset = endCommentSearchOffset;
        // Tokens are scanned backwards from the entity. Line ends are skipped, and the scan stops
        // at the first token that is not a comment, so only the unbroken comment block directly
        // above is included. For example, with code, comment1, EOL, comment2, EOL before the
        // entity, startOffset becomes comment1's offset, while code, comment1, code, comment2
        // yields comment2's offset.
        for (int i = searchTokens.size() - 1; i >= 0; i--) {
            if (searchTokens.get(i).getType() == ETokenType.EOL) {
                continue;
            }

            if (!ETokenType.COMMENTS.contains(searchTokens.get(i).getType())) {
                break;
            }

            startOffset = searchTokens.get(i).getOffset();
        }

        // NOTE: If there is no preceding comment, the location starts at the
        // entity or at its leading annotations.
        return context.createLocationWithFilteredStartOffset(startOffset, rawTestLocation);
    }

    /**
     * True only for META entities whose subtype is exactly "annotation", "decorator" or "attribute
     * annotation".
     */
    private static boolean isAnnotationOrDecorator(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.META && (entity.getSubtype().equals(
                "annotation") || entity.getSubtype().equals("decorator") || entity.getSubtype()
                .equals("attribute annotation"));
    }


    /**
     * This is the variant for entities that are already non-raw, so offsets are passed through
     * unchanged via Function.identity(). The raw location is derived from the non-raw entity.
     */
    public static Pair<String, TestImplementation> buildTestUniformPathWithTestImplementation(String testName,
            TokenElementTransformContext context, UniformPath testUniformPath, ShallowEntity nonRawTestEntity) {
        String implementationHash = buildImplementationHash(nonRawTestEntity);
        TextRegionLocation rawLocation = context.createLocationForNonRawShallowEntity(nonRawTestEntity);
        TextRegionLocation codeLocationWithComment = createCommentIncludingLocationForShallowEntity(context,
                nonRawTestEntity, rawLocation, Function.identity());

        TestImplementation testImplementation = new TestImplementation(testName,
                implementationHash, rawLocation, codeLocationWithComment);
        return Pair.createPair(testUniformPath.toString(), testImplementation);
    }

    /**
     * Given a uniform path to a token element and any number of non-escaped name
     * segments, converts them to the uniform path of a test implementation: the
     * escaped segments are appended to the token element path, which is then
     * resolved against the test implementation root.
     */
    public static UniformPath convertToTestImplementationUniformPath(String tokenElementPath, String... testNameSegments) {
        // Rejects a path that is already under the test-implementation prefix, so a test path is
        // never prefixed a second time.
        Preconditions.checkArgument(!tokenElementPath.startsWith(UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
        // escape all segments first
        List<String> escapedSegments = CollectionUtils.map(testNameSegments, UniformPath::escapeSegment);

        // and then base the conversion on the escaped variants
        return convertToTestImplementationUniformPath(tokenElementPath, escapedSegments);
    }

    /**
     * Expects segments that are already escaped. The relative path is converted, the segments are
     * appended as suffixes in the given order, and the result is resolved against the test
     * implementation root.
     */
    private static UniformPath convertToTestImplementationUniformPath(String tokenElementPath,
                                                                     List<String> escapedTestSegments) {
        Preconditions.checkArgument(!tokenElementPath.startsWith(UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
        return UniformPathCompatibilityUtil.convertRelative(tokenElementPath)
                .addSuffix(Iterables.toArray(escapedTestSegments, String.class))
                .resolveAgainstAbsolutePath(UniformPath.testImplementationRoot());
    }
}
