/*
 * Tries the configured attribute names in list order and returns all values of the first one that
 * yields any; later names are not looked up.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The values of the first of several attributes that has any.
 */
public class FirstAttributeTransformer implements AttributeTransformer
{
	public FirstAttributeTransformer(@Nonnull final List<String> fields, final boolean handleValuesAsExpressions, @Nullable final String defaultTopLevelKey)
	{
		this.fields = fields;
		this.handleValuesAsExpressions = handleValuesAsExpressions;
		this.defaultTopLevelKey = defaultTopLevelKey;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data)
	{
		// The root map is chosen once and reused for every field.
		final Map<String, Object> root = SingleAttributeTransformer.root(data, defaultTopLevelKey);
		for (final String field : fields)
		{
			final List<String> values = SingleAttributeTransformer.asStrings(SingleAttributeTransformer.find(root, field, handleValuesAsExpressions));
			// Example: fields ["mail", "upn"] with no mail and upn "a@b" gives ["a@b"].
			if (!values.isEmpty())
			{
				return AttributeTransformationResult.create(values, false, false, null);
			}
		}
		// Also reached when the field list is empty; the message lists every field that was tried.
		return AttributeTransformationResult.createEmpty("No value for any of " + fields);
	}
	
	private final List<String> fields;
	private final boolean handleValuesAsExpressions;
	private final String defaultTopLevelKey;
}
