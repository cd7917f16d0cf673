/*
 * Exercises the AttributeTransformer implementations one by one on a single parsed user. Some read
 * fields, combine fields, pick the first present field, return fixed values or run Groovy.
 * PostTransformingAttributeTransformer wraps another transformer and applies Transformations and
 * four value lists to its result. Results are checked through their values and through the empty,
 * drop and drop-all states.
 */
package de.priritor.retransform.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.Transformations;
import de.priritor.retransform.config.Transformations.DropOption;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class AttributeTransformerTest
{
	/**
	 * The fixture holds a mixed-case mail, an array, a nested object for dotted paths, a comma
	 * list with blanks and a trailing comma, and a nested user object for the top-level key case.
	 */
	private static final MapStructuredData USER = StructuredData.parseJson("{\"mail\":\"Ada@Example.TEST\",\"firstName\":\"Ada\",\"groups\":[\"Dev\",\"Ops\"],"
			+ "\"name\":{\"given\":\"Ada\"},\"roles\":\"admin, dev ,\",\"user\":{\"mail\":\"inner@example.test\"}}").asMap();
	
	@Test
	void sources() throws Exception
	{
		assertEquals(List.of("Dev", "Ops"), new SingleAttributeTransformer("groups", false, null).transform(USER).getValues());
		// With the second argument true, name.given is read as a path into the nested object. With
		// false it is taken as one literal key, which the data lacks, so the result is empty. In
		// the next check the third argument user makes mail be read from that nested object
		// instead of the top level.
		assertEquals(List.of("Ada"), new SingleAttributeTransformer("name.given", true, null).transform(USER).getValues());
		assertTrue(new SingleAttributeTransformer("name.given", false, null).transform(USER).isEmpty());
		// the attributes lie under the default top level key when the data holds it
		assertEquals(List.of("inner@example.test"), new SingleAttributeTransformer("mail", false, "user").transform(USER).getValues());
		
		// nickName is absent, so the first field that has a value, firstName, wins and mail is
		// never consulted.
		assertEquals(List.of("Ada"), new FirstAttributeTransformer(List.of("nickName", "firstName", "mail"), false, null).transform(USER).getValues());
		assertTrue(new FirstAttributeTransformer(List.of("nickName"), false, null).transform(USER).isEmpty());
		
		// a missing field counts as empty, a template without any value gives an empty result
		assertEquals(List.of("Ada"), new FieldCombinerTransformer("{firstName} {lastName}", false, null).transform(USER).getValues());
		// With both fields missing the template yields no value at all and the result is empty. In
		// the check before it, the missing lastName leaves Ada without a trailing blank.
		assertTrue(new FieldCombinerTransformer("{nickName} {lastName}", false, null).transform(USER).isEmpty());
		assertEquals(List.of("Ada (Ada)"), new FieldCombinerTransformer("{name.given} ({firstName})", true, null).transform(USER).getValues());
		// The unclosed brace in the template is reported as exactly one validation error.
		assertEquals(1, new FieldCombinerTransformer("{firstName", true, null).validate().getErrors().size());
		
		assertEquals(List.of("ops"), new StaticValueAttributeTransformer(List.of("ops")).transform(USER).getValues());
	}
	
	@Test
	void groovy() throws Exception
	{
		// The script sees the user as con; adding a string to the groups list appends it as a
		// third value.
		assertEquals(List.of("Dev", "Ops", "all"), new GroovyAttributeTransformer("con.groups + 'all'", null).transform(USER).getValues());
		// The phone field is absent, so the Elvis operator yields the DROP constant and the result
		// is a drop.
		assertTrue(new GroovyAttributeTransformer("con.phone ?: DROP", null).transform(USER).isDrop());
		
		// Code that does not compile both fails validation and makes transform throw, so no result
		// is produced from it.
		final GroovyAttributeTransformer notCompiling = new GroovyAttributeTransformer("return con.mail +", null);
		assertFalse(notCompiling.validate().isValid());
		assertThrows(TransformationFailedException.class, () -> notCompiling.transform(USER));
		// A runtime exception in the script is wrapped in TransformationFailedException, and its
		// original message stays in the text.
		final TransformationFailedException thrown = assertThrows(TransformationFailedException.class,
				() -> new GroovyAttributeTransformer("throw new IllegalStateException('no mail')", null).transform(USER));
		assertTrue(thrown.getMessage().contains("no mail"));
		
		// The proxy answers every interface method with the same two-element list, so the script's
		// keys call sees two entries.
		final AtlasUserAdapter atlasUserAdapter = (AtlasUserAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AtlasUserAdapter.class},
				(proxy, method, args) -> List.of("ATTR_EMAIL", "ATTR_NAME"));
		// The third constructor argument exposes the adapter to the script as atlasUserAdapter;
		// the number 2 comes back as the string 2.
		assertEquals(List.of("2"), new GroovyAttributeTransformer("atlasUserAdapter.keys.size()", null, atlasUserAdapter).transform(USER).getValues());
	}
	
	@Test
	void lowerCaseSplitAndConstants() throws Exception
	{
		// Traced: roles is admin, dev , with a trailing comma. Splitting on the comma gives admin,
		// a padded dev and an empty piece, which come back trimmed and without the empty one.
		// Lower casing changes nothing here. The constants staff and dev are added without
		// repeating dev, giving admin, dev, staff.
		final Transformations transformations = new Transformations(true, null, new Transformations.SplitAttribute(true, ","),
				new Transformations.AddConstant(true, List.of("staff", "dev")));
		assertEquals(List.of("admin", "dev", "staff"), post(new SingleAttributeTransformer("roles", false, null), transformations).transform(USER).getValues());
	}
	
	@Test
	void regexReplacementsAndTheirDropOptions() throws Exception
	{
		// The first rule rewrites a leading D to d and the second matches a leading Q, so of Dev
		// and Ops only Dev is rewritten and Ops stays unmatched.
		final List<RegexAndReplacement> items = List.of(new RegexAndReplacement("^D(.*)", "d$1"), new RegexAndReplacement("^Q.*", "q"));
		final AttributeTransformer groups = new SingleAttributeTransformer("groups", false, null);
		
		// With NONE the unmatched Ops is kept as it is; the next three options drop the unmatched
		// value, the whole attribute or the whole user.
		assertEquals(List.of("dev", "Ops"), post(groups, Transformations.createRegexAndReplacement(false, DropOption.NONE, items)).transform(USER).getValues());
		assertEquals(List.of("dev"), post(groups, Transformations.createRegexAndReplacement(false, DropOption.DROP_VALUE_IF_NOT_APPLIED, items)).transform(USER).getValues());
		assertTrue(post(groups, Transformations.createRegexAndReplacement(false, DropOption.DROP_ATTRIBUTE_IF_NOT_APPLIED, items)).transform(USER).isDrop());
		// DROP_USER_IF_NOT_APPLIED turns into a drop-all result. The check after it shows that a
		// DROP coming from the inner source is not altered by the lower case step.
		assertTrue(post(groups, Transformations.createRegexAndReplacement(false, DropOption.DROP_USER_IF_NOT_APPLIED, items)).transform(USER).isDropAll());
		// a drop from the source passes through untouched
		assertTrue(post(new GroovyAttributeTransformer("DROP", null), Transformations.createToLowerCase(true)).transform(USER).isDrop());
	}
	
	@Test
	void valueListsOfTheTarget() throws Exception
	{
		final AttributeTransformer groups = new SingleAttributeTransformer("groups", false, null);
		final Transformations none = Transformations.createEmpty();
		
		// Going by these results, Dev matches an entry of the first two lists when case is
		// ignored, ops removes Ops, and users is added after the kept values.
		final AttributeTransformationResult kept = new PostTransformingAttributeTransformer(groups, none, List.of("dev", "qa"), List.of("d.*"), List.of("ops"), List.of("users"))
				.transform(USER);
		assertEquals(List.of("Dev", "users"), kept.getValues());
		// No value matches qa, the only entry of the first list, so the whole user is dropped.
		assertTrue(new PostTransformingAttributeTransformer(groups, none, List.of("qa"), null, null, null).transform(USER).isDropAll());
		// The third list holds patterns, and o.* removes Ops despite its capital O.
		assertEquals(List.of("Dev"), new PostTransformingAttributeTransformer(groups, none, null, null, List.of("o.*"), null).transform(USER).getValues());
	}
	
	/**
	 * Wraps a transformer with Transformations only, passing null for all four value lists.
	 */
	private static AttributeTransformer post(final AttributeTransformer inner, final Transformations transformations)
	{
		return new PostTransformingAttributeTransformer(inner, transformations, null, null, null, null);
	}
}
