/*
 * Checks that AttributeTransformationConfigTranslator turns a list of mapping configurations into
 * a map of AttributeTransformer keyed by target attribute name. Each test then applies those
 * transformers to users parsed from JSON and compares the resulting value lists. The first test
 * passes the default list through JSONUtil and back first, so what gets translated is the stored
 * form. The other tests cover field combining, Groovy scripts, how each target type shapes its
 * key, unmapped sources, and static values set through the translator's chained setters. The
 * helper values runs every transformer on one user and collects the results, so one map comparison
 * checks them all.
 */
package de.priritor.retransform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * In SCIM_DEFAULTS only the first of the six mappings has both trailing flags true, and the round
 * trip check relies on that. Its two Groovy sources return the first email value or all group
 * values, and return DROP when the key is absent.
 */
class AttributeTransformationConfigTranslatorTest
{
	// the SCIM connector's default mappings
	private static final List<AttributeTransformationConfig> SCIM_DEFAULTS = List.of(
			new AttributeTransformationConfig(Source.createSingle("externalId"), new Target(Target.Type.CROWD, "SCIM_EXTERNAL_ID"), true, true),
			new AttributeTransformationConfig(Source.createSingle("userName"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true),
			new AttributeTransformationConfig(Source.createSingle("displayName"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true),
			new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"emails\")) {\n    for(email in con.emails) {\n        return email.value\n    }\n}\nreturn DROP"),
					new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true),
			new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"groups\")) {\n    return con.groups.collect {it.value}\n}\nreturn DROP"),
					new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true),
			new AttributeTransformationConfig(Source.createSingle("active"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
	
	@Test
	void storedScimDefaultsTransformAUser() throws Exception
	{
		// stored inside a connector configuration as JSON and read back
		final List<AttributeTransformationConfig> stored = Arrays.asList(JSONUtil.fromJson(JSONUtil.asJson(SCIM_DEFAULTS), AttributeTransformationConfig[].class));
		// The third constructor argument comes back as isFindBy and the fourth as isUpdate, so
		// this checks that both flags survive the JSON round trip for a true case and a false
		// case.
		assertTrue(stored.get(0).isFindBy() && stored.get(0).isUpdate() && !stored.get(1).isFindBy());
		
		final Map<String, AttributeTransformer> transformers = new AttributeTransformationConfigTranslator(stored).translate();
		// Traced for this user: the email script returns inside the loop on the first element, so
		// only the primary address is kept. The groups script collects both values in order, and
		// the JSON boolean active comes back as the string true.
		assertEquals(Map.of("SCIM_EXTERNAL_ID", List.of("ext-1"), "ATTR_NAME", List.of("ada"), "ATTR_FULLNAME", List.of("Ada Lovelace"),
				"ATTR_EMAIL", List.of("ada@example.test"), "ATTR_GROUPS", List.of("analysts", "engines"), "ATTR_ACTIVE", List.of("true")),
				values(transformers, user("{\"externalId\":\"ext-1\",\"userName\":\"ada\",\"displayName\":\"Ada Lovelace\",\"active\":true,"
						+ "\"emails\":[{\"value\":\"ada@example.test\",\"primary\":true},{\"value\":\"ada@other.test\"}],"
						+ "\"groups\":[{\"value\":\"analysts\"},{\"value\":\"engines\"}]}")));
		
		// without emails and groups the scripts drop those attributes
		final MapStructuredData bare = user("{\"externalId\":\"ext-2\",\"userName\":\"bob\"}");
		// A missing source key ends in DROP for the two scripted targets, while a single source
		// with no value, as for the full name, gives an empty result rather than a drop.
		assertTrue(transformers.get("ATTR_EMAIL").transform(bare).isDrop());
		assertTrue(transformers.get("ATTR_GROUPS").transform(bare).isDrop());
		assertTrue(transformers.get("ATTR_FULLNAME").transform(bare).isEmpty());
	}
	
	@Test
	void keycloakFullNameAndOneLoginActiveState() throws Exception
	{
		// The Groovy source uses the Elvis operator, so an absent or falsy status falls back to 1
		// before the membership test against 1, 4, 5, 7 and 8.
		final Map<String, AttributeTransformer> transformers = new AttributeTransformationConfigTranslator(List.of(
				new AttributeTransformationConfig(Source.createFieldCombiner("{firstName} {lastName}"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true),
				new AttributeTransformationConfig(Source.createGroovy("(con.status ?: 1) in [1, 4, 5, 7, 8]"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true)))
				.translate();
		
		assertEquals(Map.of("ATTR_FULLNAME", List.of("Ada Lovelace"), "ATTR_ACTIVE", List.of("true")),
				values(transformers, user("{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"status\":4}")));
		// Status 2 is not in the list, so the script yields false, which comes back as the string
		// false.
		assertEquals(List.of("false"), transformers.get("ATTR_ACTIVE").transform(user("{\"status\":2}")).getValues());
		// a missing status counts as 1
		assertEquals(List.of("true"), transformers.get("ATTR_ACTIVE").transform(user("{}")).getValues());
	}
	
	@Test
	void eachTargetTypeGetsItsKey() throws Exception
	{
		// Every mapping reads the same field a, so the keys of the result alone show how each
		// target type is named. The unmapped source for ATTR_EMAIL produces no transformer, which
		// is why that key is absent from the expected map.
		final Map<String, AttributeTransformer> transformers = new AttributeTransformationConfigTranslator(List.of(
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true),
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.CROWD, "crowdAttr"), false, true),
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.PROFILE, "department"), false, true),
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.CONFLUENCE_CP, "cp"), false, true),
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.LINCHPIN, "lp"), false, true),
				new AttributeTransformationConfig(Source.createSingle("a"), new Target(Target.Type.JIRA_EPROP, "ep"), false, true),
				new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true)))
				.withProfilePrefix("JIRA.PROP.") //
				.withAddTheseStaticValues(Map.of("ATTR_GROUPS", List.of("users"), "crowdAttr", List.of("static"))) //
				.translate();
		
		// Worked keys: SYSTEM and CROWD keep the name, PROFILE gets the prefix from
		// withProfilePrefix, CONFLUENCE_CP and LINCHPIN both land under CONFLUENCE.CP., and
		// JIRA_EPROP under JIRA.EPROP.. A static value for a key with no mapping becomes its own
		// entry, while for the mapped crowdAttr it is appended after the mapped value x.
		assertEquals(Map.of("ATTR_NAME", List.of("x"), "crowdAttr", List.of("x", "static"), "JIRA.PROP.department", List.of("x"), "CONFLUENCE.CP.cp", List.of("x"),
				"CONFLUENCE.CP.lp", List.of("x"), "JIRA.EPROP.ep", List.of("x"), "ATTR_GROUPS", List.of("users")), values(transformers, user("{\"a\":\"x\"}")));
	}
	
	/**
	 * Parses a JSON object text into the map form that the transformers take as input.
	 */
	static MapStructuredData user(final String json)
	{
		return StructuredData.parseJson(json).asMap();
	}
	
	private static Map<String, List<String>> values(final Map<String, AttributeTransformer> transformers, final MapStructuredData user) throws Exception
	{
		// A TreeMap sorts the keys, and map equality compares entries only, so the result still
		// equals the expected Map.of.
		final Map<String, List<String>> values = new TreeMap<>();
		for (final Map.Entry<String, AttributeTransformer> entry : transformers.entrySet())
		{
			// Each transformer runs on its own against the same user; a checked exception from any
			// of them fails the test.
			final AttributeTransformationResult result = entry.getValue().transform(user);
			values.put(entry.getKey(), result.getValues());
		}
		return values;
	}
}
