/*
 * Reads one attribute from user data as a list of strings. transform first narrows the data with
 * root, then looks up the key with find, either directly or along a dotted path, and flattens what
 * it finds with asStrings. An absent value, or one that flattens to nothing, yields an empty
 * result whose message names the key.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The values of one attribute. With handleValuesAsExpressions the key is a dotted path ("name.givenName"). When the data
 * holds the defaultTopLevelKey, the attributes are read from the map under it.
 */
public class SingleAttributeTransformer implements AttributeTransformer
{
	public SingleAttributeTransformer(@Nonnull final String key, final boolean handleValuesAsExpressions, @Nullable final String defaultTopLevelKey)
	{
		this.key = key;
		this.handleValuesAsExpressions = handleValuesAsExpressions;
		this.defaultTopLevelKey = defaultTopLevelKey;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data)
	{
		// The data itself is searched as the map; with expressions on, "name.givenName" over
		// {"name": {"givenName": "Ann"}} yields ["Ann"].
		final List<String> values = asStrings(find(root(data, defaultTopLevelKey), key, handleValuesAsExpressions));
		if (values.isEmpty())
		{
			return AttributeTransformationResult.createEmpty("No value for " + key);
		}
		return AttributeTransformationResult.create(values, false, false, null);
	}
	
	@Nonnull
	static Map<String, Object> root(@Nonnull final Map<String, Object> data, @Nullable final String defaultTopLevelKey)
	{
		// When the key is missing or its value is not a map, the whole data is searched, so a
		// scalar stored under that key is ignored.
		if (defaultTopLevelKey != null && data.get(defaultTopLevelKey) instanceof Map)
		{
			@SuppressWarnings ("unchecked")
			final Map<String, Object> topLevel = (Map<String, Object>) data.get(defaultTopLevelKey);
			return topLevel;
		}
		return data;
	}
	
	@Nullable
	static Object find(@Nonnull final Map<String, Object> root, @Nonnull final String key, final boolean asExpression)
	{
		if (!asExpression)
		{
			// Without expressions the key is used literally, so "name.givenName" must then be a
			// key of the root itself.
			return root.get(key);
		}
		Object current = root;
		for (final String part : key.split("\\."))
		{
			// Each step needs a map: for "name.givenName.x" the value "Ann" is reached before "x",
			// so the result is null.
			if (!(current instanceof Map))
			{
				return null;
			}
			current = ((Map<?, ?>) current).get(part);
		}
		return current;
	}
	
	@Nonnull
	static List<String> asStrings(@Nullable final Object value)
	{
		if (value == null)
		{
			return Collections.emptyList();
		}
		// Any non-collection, a map included, becomes one string by String.valueOf.
		if (!(value instanceof Collection))
		{
			return Collections.singletonList(String.valueOf(value));
		}
		final List<String> values = new ArrayList<>();
		for (final Object element : (Collection<?>) value)
		{
			// Nested collections are flattened and null elements drop out, so ["a", ["b", null],
			// 3] gives ["a", "b", "3"].
			values.addAll(asStrings(element));
		}
		return values;
	}
	
	private final String key;
	private final boolean handleValuesAsExpressions;
	private final String defaultTopLevelKey;
}
