/*
 * Builds one value from a template by replacing each brace field with the first value of the named
 * attribute. Attributes are looked up in the root map that defaultTopLevelKey selects. validate()
 * checks only the template's form and needs no data.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fills the attributes named in braces into a template, e.g. "{firstName} {lastName}". A missing attribute counts as
 * empty; the result is trimmed.
 */
public class FieldCombinerTransformer implements AttributeTransformer
{
	public FieldCombinerTransformer(@Nonnull final String expression, final boolean handleValuesAsExpressions, @Nullable final String defaultTopLevelKey)
	{
		this.expression = expression;
		this.handleValuesAsExpressions = handleValuesAsExpressions;
		this.defaultTopLevelKey = defaultTopLevelKey;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data)
	{
		final Map<String, Object> root = SingleAttributeTransformer.root(data, defaultTopLevelKey);
		final Matcher matcher = FIELD.matcher(expression);
		final StringBuilder combined = new StringBuilder();
		while (matcher.find())
		{
			final List<String> values = SingleAttributeTransformer.asStrings(SingleAttributeTransformer.find(root, matcher.group(1), handleValuesAsExpressions));
			// Only the first of several values is used. quoteReplacement keeps a $ or backslash in
			// the value literal instead of reading it as a group reference. Example: firstName "A"
			// and no lastName in "{firstName} {lastName}" gives "A " here and "A" after trimming.
			matcher.appendReplacement(combined, Matcher.quoteReplacement(values.isEmpty() ? "" : values.get(0)));
		}
		matcher.appendTail(combined);
		
		final String value = combined.toString().trim();
		// Reached when every field is empty and the literal text of the template is only
		// whitespace.
		if (value.isEmpty())
		{
			return AttributeTransformationResult.createEmpty("No value for " + expression);
		}
		return AttributeTransformationResult.create(List.of(value), false, false, null);
	}
	
	@Nonnull
	public ValidationResult validate()
	{
		final ValidationResult result = ValidationResult.create();
		if (!FIELD.matcher(expression).find())
		{
			result.addError("The expression names no attribute, e.g. {firstName}.");
		}
		else if (FIELD.matcher(expression).replaceAll("").matches("(?s).*[{}].*"))
		{
			// Reached when braces remain after every well-formed field is removed. Example: "{a}
			// {b" leaves " {b" and fails. "{a}{}" also fails, because FIELD needs at least one
			// non-brace character, so "{}" is never a field.
			result.addError("The expression has an unmatched brace.");
		}
		return result;
	}
	
	private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)}");
	
	private final String expression;
	private final boolean handleValuesAsExpressions;
	private final String defaultTopLevelKey;
}
