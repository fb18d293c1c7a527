package eu.galriro.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.CheckTestUtils.CollectingContext;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Runs the Objective-C nullability check through the registry on a header whose entities come from
 * the shallow parser (containers, methods, properties, a nonnull region) and expects the finding
 * of the one unannotated pointer parameter.
 */
class ObjectiveCCheckTest {

	@Test
	void nullabilityAnnotations() throws Exception {
		String code = """
				#import <Foundation/Foundation.h>

				NS_ASSUME_NONNULL_BEGIN
				@interface Box : NSObject
				- (NSString *)title;
				@end
				NS_ASSUME_NONNULL_END

				@interface Box (Naming)
				@property (nonatomic, nullable) NSString *label;
				- (nonnull NSString *)labelForKey:(NSString * _Nullable)key;
				- (void)setName:(NSString *)name;
				@end
				""";
		CheckInstance instance = CheckRegistry.getInstance().instantiateCheck("cqse-objc-nullability-annotations");
		try (CollectingContext context = new CollectingContext()) {
			context.reset("src/Box.h", ELanguage.OBJECTIVE_C, code, List.of(), null);
			instance.initializeAndSetContext(context);
			instance.execute();
			assertEquals(1, context.findings.size());
			IndexFinding finding = context.findings.get(0);
			assertEquals("Parameter `name` should be annotated with nullability annotations", finding.getMessage());
			assertEquals(12, ((TextRegionLocation) finding.getLocation()).getRawStartLine());
		}
	}
}
