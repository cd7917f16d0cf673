/*
 * Wraps another transformer and reworks the value list it returns in a fixed order. Lower-casing
 * comes before splitting, splitting before the regex step, configured constants after it, and the
 * caller's lists last. Drop results of the inner transformer pass through untouched, and later
 * steps can still turn the result into a drop. The inner result's message is kept on the final
 * result.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.Transformations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies the transformations of a mapping to the values of the inner transformer: lower case, split, regex
 * replacements (the first regex that matches a value replaces it), added constants; then the value lists that the
 * caller gives for the target (matched with {@link CollectionUtil#matchesAny(String, Collection)}).
 */
public class PostTransformingAttributeTransformer implements AttributeTransformer
{
	public PostTransformingAttributeTransformer(@Nonnull final AttributeTransformer inner, @Nonnull final Transformations transformations,
			@Nullable final List<String> dropAllIfValuesDontMatchAnyOfThese, @Nullable final List<String> removeValuesNotMatchingAnyOfThese,
			@Nullable final List<String> removeValuesMatchingAnyOfThese, @Nullable final List<String> addTheseStaticValues)
	{
		this.inner = inner;
		this.transformations = transformations;
		// The lists are copied into sets, so duplicates collapse and their order is lost, also in
		// the messages that print them.
		this.dropAllIfValuesDontMatchAnyOfThese = dropAllIfValuesDontMatchAnyOfThese == null ? null : new HashSet<>(dropAllIfValuesDontMatchAnyOfThese);
		this.removeValuesNotMatchingAnyOfThese = removeValuesNotMatchingAnyOfThese == null ? null : new HashSet<>(removeValuesNotMatchingAnyOfThese);
		this.removeValuesMatchingAnyOfThese = removeValuesMatchingAnyOfThese == null ? null : new HashSet<>(removeValuesMatchingAnyOfThese);
		this.addTheseStaticValues = addTheseStaticValues;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data) throws TransformationFailedException
	{
		final AttributeTransformationResult result = inner.transform(data);
		if (result.isDrop() || result.isDropAll())
		{
			return result;
		}
		
		List<String> values = new ArrayList<>();
		for (final String value : result.getValues())
		{
			final String lowered = transformations.isToLowerCase() ? value.toLowerCase() : value;
			if (transformations.getSplitAttribute().isEnabled())
			{
				// Pattern.quote makes the separator literal, so "." or "|" splits only on that
				// character. Parts are trimmed and blank ones left out. Example: "A, b,,C" with
				// separator "," and lower case on gives a, b, c.
				for (final String part : lowered.split(Pattern.quote(transformations.getSplitAttribute().getSeparator())))
				{
					if (!part.trim().isEmpty())
					{
						values.add(part.trim());
					}
				}
			}
			else
			{
				// Without splitting, the value is kept as it is: untrimmed, and even if empty.
				values.add(lowered);
			}
		}
		
		final Transformations.RegexAndReplacementWrapper regex = transformations.getRegexAndReplacement();
		if (regex.isEnabled())
		{
			final List<String> replaced = new ArrayList<>();
			for (final String value : values)
			{
				final String applied = applyFirstMatching(regex.getItems(), value);
				if (applied != null)
				{
					replaced.add(applied);
					continue;
				}
				// DROP_USER_IF_NOT_APPLIED returns a drop-all result and
				// DROP_ATTRIBUTE_IF_NOT_APPLIED a drop result, both at the first value no regex
				// applies to. DROP_VALUE_IF_NOT_APPLIED only leaves that value out. Any other
				// option keeps it unchanged.
				switch (regex.getDropOption())
				{
					case DROP_USER_IF_NOT_APPLIED:
						return AttributeTransformationResult.createDropAll("No regex matches the value " + value);
					case DROP_ATTRIBUTE_IF_NOT_APPLIED:
						return AttributeTransformationResult.createDrop("No regex matches the value " + value);
					case DROP_VALUE_IF_NOT_APPLIED:
						break;
					default:
						replaced.add(value);
						break;
				}
			}
			values = replaced;
		}
		
		if (transformations.getAddConstant().isEnabled())
		{
			// Only constants not already among the values are added, so a constant is never
			// doubled.
			addMissing(values, transformations.getAddConstant().getValues());
		}
		
		// An empty value list matches nothing, so whenever this set is given, an empty list always
		// ends in a drop-all result.
		if (dropAllIfValuesDontMatchAnyOfThese != null && values.stream().noneMatch(value -> CollectionUtil.matchesAny(value, dropAllIfValuesDontMatchAnyOfThese)))
		{
			return AttributeTransformationResult.createDropAll("No value matches any of " + dropAllIfValuesDontMatchAnyOfThese);
		}
		// The keep-only filter runs before the remove filter. Static values are added after both,
		// so they are never filtered out.
		if (removeValuesNotMatchingAnyOfThese != null)
		{
			values.removeIf(value -> !CollectionUtil.matchesAny(value, removeValuesNotMatchingAnyOfThese));
		}
		if (removeValuesMatchingAnyOfThese != null)
		{
			values.removeIf(value -> CollectionUtil.matchesAny(value, removeValuesMatchingAnyOfThese));
		}
		if (addTheseStaticValues != null)
		{
			addMissing(values, addTheseStaticValues);
		}
		
		return AttributeTransformationResult.create(values, false, false, result.getMessage());
	}
	
	@Nullable
	private static String applyFirstMatching(@Nonnull final List<RegexAndReplacement> items, @Nonnull final String value) throws TransformationFailedException
	{
		for (final RegexAndReplacement item : items)
		{
			try
			{
				final String applied = item.apply(value);
				if (applied != null)
				{
					return applied;
				}
			}
			catch (final TimeoutExceededException e)
			{
				throw new TransformationFailedException(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * Adds in toAdd's order. Each check scans the list including values just added, so duplicates
	 * within toAdd are also skipped.
	 */
	private static void addMissing(@Nonnull final List<String> values, @Nonnull final List<String> toAdd)
	{
		toAdd.stream().filter(value -> !values.contains(value)).forEach(values::add);
	}
	
	private final AttributeTransformer inner;
	private final Transformations transformations;
	private final Set<String> dropAllIfValuesDontMatchAnyOfThese;
	private final Set<String> removeValuesNotMatchingAnyOfThese;
	private final Set<String> removeValuesMatchingAnyOfThese;
	private final List<String> addTheseStaticValues;
}
