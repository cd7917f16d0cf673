/*
 * Checks AttributeTransformationConfigValidator on whole mapping configurations. A sound one
 * passes, and a faulty one yields a nested ValidationResult whose errors sit under keys that
 * follow the configuration's structure, such as target, source and transformations.
 */
package de.priritor.retransform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class AttributeTransformationConfigValidatorTest
{
	private final AttributeTransformationConfigValidator validator = new AttributeTransformationConfigValidator();
	
	@Test
	void goodConfigIsValid()
	{
		assertTrue(validator.validate(new AttributeTransformationConfig(Source.createGroovy("con.mail?.toLowerCase() ?: DROP"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"),
				false, true, Transformations.createRegexAndReplacement(true, Transformations.DropOption.NONE, List.of(new RegexAndReplacement("@old\\.test$", "@new.test")))))
				.isValid());
	}
	
	@Test
	void emptyTargetBadRegexAndGroovySyntaxErrorAreReportedByField()
	{
		// Three faults at once: an empty target name, Groovy code that ends in a dangling plus,
		// and a regex with an unclosed group and bracket.
		final ValidationResult result = validator.validate(new AttributeTransformationConfig(Source.createGroovy("return con.mail +"), new Target(Target.Type.SYSTEM, ""),
				false, true, Transformations.createRegexAndReplacement(false, Transformations.DropOption.NONE, List.of(new RegexAndReplacement("([a-z", "")))));
		
		assertFalse(result.isValid());
		assertFalse(result.getMap().get("target").getMap().get("name").isValid());
		assertTrue(result.getMap().get("source").getMap().get("groovyCode").getErrors().get(0).getText().startsWith("Groovy code does not compile"));
		// The regex error is reached through two nested list results, each at index 0, below the
		// regexAndReplacement key.
		assertEquals("Regex is invalid", result.getMap().get("transformations").getMap().get("regexAndReplacement").getList().get(0).getList().get(0).getErrors().get(0).getText());
	}
}
