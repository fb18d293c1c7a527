/*
 * Turns the Azure DevOps test step markup into a list of TestSteps using jsoup. Shared-step
 * references (compref) are first rewritten into step elements marked SharedStep. Every step
 * element is then visited in document order and dispatched on its type attribute. Action and
 * validate steps take their texts from one or two parameterizedString parts. Unknown types and
 * steps with any other number of parts are logged and left out.
 */
package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.wia.ManualTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parses the test steps specification given by Azure DevOps into a list of {@link ManualTestCase.TestStep}s.
 */
public class AzureDevOpsTestStepsParser {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Parses the given test step specification for a test case.
     */
    public static List<ManualTestCase.TestStep> parseTestSteps(String testStepSpecification) {
        // Empty input returns an empty list without parsing.
        if (StringUtils.isEmpty(testStepSpecification)) {
            return Collections.emptyList();
        }

        testStepSpecification = preprocessTestStepsSpecification(testStepSpecification);

        Document testStepsHtml = Jsoup.parse(testStepSpecification);
        List<ManualTestCase.TestStep> steps = new ArrayList<>();

        // Descendants at any depth are found, so steps that were inside a compref are visited as
        // well, after the shared step element that replaced it.
        for (Element stepElement : testStepsHtml.getElementsByTag("step")) {
            ManualTestCase.TestStep step = parseTestStep(stepElement);
            if (step != null) {
                steps.add(step);
            }
        }

        return steps;
    }

    private static String preprocessTestStepsSpecification(String testStepSpecification) {
        // For example, <compref id="5" ref="12"> becomes <step id="5" ref="12"
        // type="SharedStep"/>, and the closing tag is removed, so its former children stay in the
        // document as ordinary steps.
        return testStepSpecification.replaceAll("<compref([^>]*)>", "<step$1 type=\"SharedStep\"/>")
                .replace("</compref>", "");
    }

    private static ManualTestCase.@Nullable TestStep parseTestStep(Element stepElement) {
        String stepType = stepElement.attr("type");
        return switch (stepType) {
            case "ActionStep" -> parseActionStep(stepElement);
            case "ValidateStep" -> parseValidateStep(stepElement);
            case "SharedStep" -> parseSharedStep(stepElement);
            default -> {
                LOGGER.warn("Unknown step type {}, ignoring step ", stepElement);
                yield null;
            }
        };
    }

    private static ManualTestCase.TestStep parseSharedStep(Element stepElement) {
        String referencedStepId = stepElement.attr("ref");
        // For example, ref="12" gives the action "Shared Steps 12" with an empty check.
        return new ManualTestCase.TestStep("Shared Steps " + referencedStepId, "");
    }

    private static ManualTestCase.TestStep parseValidateStep(Element stepElement) {
        return parseNormalStep(stepElement, check -> new ManualTestCase.TestStep("", check));
    }

    private static ManualTestCase.TestStep parseActionStep(Element stepElement) {
        return parseNormalStep(stepElement, action -> new ManualTestCase.TestStep(action, ""));
    }

    private static ManualTestCase.TestStep parseNormalStep(Element stepElement,
                                                           Function<String, ManualTestCase.TestStep> singleElementStepFactory) {
        Elements stepPartElements = stepElement.getElementsByTag("parameterizedString");
        // One part becomes either an action or a check, depending on the factory; two parts become
        // action and check in that order; any other count, such as 0 or 3, gives null and the step
        // is dropped.
        switch (stepPartElements.size()) {
            case 1 -> {
                // a single part becomes an action or a check, depending on the given factory
                Element singleElement = stepPartElements.get(0);
                String elementText = getStepText(singleElement);
                return singleElementStepFactory.apply(elementText);
            }
            case 2 -> {
                String actionText = getStepText(stepPartElements.get(0));
                String checkText = getStepText(stepPartElements.get(1));
                return new ManualTestCase.TestStep(actionText, checkText);
            }
            default -> {
                LOGGER.warn("Unable to parse test step: " + stepPartElements);
                return null;
            }
        }
    }

    private static String getStepText(@Nullable Element element) {
        if (element == null) {
            return "";
        }

        // Uses the whole text so that line breaks in the part survive.
        return normalizeStepText(element.wholeText());
    }

    private static String normalizeStepText(String text) {
        // The text is parsed again as HTML, so markup held as text is reduced to its plain text.
        // For example, "<P>Open app</P> " becomes "Open app".
        return Jsoup.parse(text).wholeText().strip();
    }
}
