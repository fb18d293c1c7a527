package eu.galriro.check.wia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import eu.galriro.check.CheckTestUtils.CollectingContext;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.MelnevoIssueFieldLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Runs work item checks through the registry on a small requirement (its stored text and the item itself) with a
 * known fault and expects the finding in the faulty field or on the item.
 */
class WorkItemChecksTest {

	/** The stored text of the requirement REQ-1; the description (line 5) contains the vague pronoun "it". */
	private static final String REQUIREMENT_TEXT = """
			id.internalId = 'jira|REQ-1'
			id.connectorId = 'jira'
			id.externalId = 'REQ-1'
			subject = 'Restart'
			description = 'The system shall restart it within 5 seconds.'
			closed = false
			linkRoles = ['Verified By']
			linkedSpecItems = [[{internalId = 'jira|REQ-2', connectorId = 'jira', externalId = 'REQ-2'}]]
			typeInfo.type = 'Requirement'
			typeInfo.typeAbbreviation = 'REQ'
			""";

	/** Creates a requirement with the given external id, description and links (role and linked external ids). */
	private static SpecItem requirement(String externalId, String description, List<String> linkRoles,
			List<List<String>> linkedItems, String type) {
		MelnevoIssue issue = new MelnevoIssue(new MelnevoIssueId("jira", externalId), "Restart", null, null,
				description, 0, 0, null, false, null, List.of(), List.of(), null);
		return new SpecItem(issue, List.of(), List.of(), linkRoles, linkedItems, type, null);
	}

	/**
	 * Runs the check with the given id and options on REQ-1 (linked to REQ-2, a requirement) and returns its findings.
	 */
	private static List<IndexFinding> runCheck(String checkId, Map<String, Object> options) throws Exception {
		SpecItem item = requirement("REQ-1", "The system shall restart it within 5 seconds.", List.of("Verified By"),
				List.of(List.of("REQ-2")), "Requirement");
		SpecItem linkedItem = requirement("REQ-2", "Restarts are logged.", List.of(), List.of(), "Requirement");
		Map<UniformPath, MelnevoIssue> items = Map.of(
				item.getId().computeUniformPath(UniformPath.EType.SPEC_ITEM), item,
				linkedItem.getId().computeUniformPath(UniformPath.EType.SPEC_ITEM), linkedItem);

		CheckInstance instance = CheckRegistry.getInstance().instantiateCheck(checkId);
		options.forEach(instance::setOption);
		try (CollectingContext context = new CollectingContext()) {
			context.reset(item.getId().computeUniformPath(UniformPath.EType.SPEC_ITEM).toString(),
					ELanguage.NL_REQUIREMENTS, REQUIREMENT_TEXT, List.of(), null);
			context.setWorkItemAccessor(items::get);
			instance.initializeAndSetContext(context);
			instance.execute();
			return context.findings;
		}
	}

	@Test
	void vaguePronounInDescription() throws Exception {
		List<IndexFinding> findings = runCheck("cqse-wia-no-vague-pronouns",
				Map.of("Avoid Vague Pronouns - Rules", Set.of("Requirement -> description")));

		assertEquals(1, findings.size());
		assertEquals("Prefer more specific terms over vague pronouns and indefinite articles: 'it'",
				findings.get(0).getMessage());
		MelnevoIssueFieldLocation location = (MelnevoIssueFieldLocation) findings.get(0).getLocation();
		assertEquals("description", location.getAffectedField());
		assertEquals("jira|REQ-1", location.getIssueId());
		assertEquals(5, location.getRawStartLine());
	}

	@Test
	void missingLinkToTestCase() throws Exception {
		List<IndexFinding> findings = runCheck("cqse-wia-traceability-violation", Map.of(
				"Traceability Violation - Required Link Rules", Set.of("(Requirement) --[Verified By]-> (Test Case)")));

		assertEquals(1, findings.size());
		assertEquals("Requirement REQ-1 has no link of type 'Verified By' to an item of type 'Test Case'",
				findings.get(0).getMessage());
		assertEquals("jira|REQ-1", ((MelnevoIssueLocation) findings.get(0).getLocation()).getIssueId());
	}
}
