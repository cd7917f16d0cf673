/*
 * Returns the same configured values for every input without reading the data, passing false,
 * false and null as the remaining result arguments.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;

import java.util.List;

import javax.annotation.Nonnull;

public class StaticValueAttributeTransformer implements AttributeTransformer
{
	public StaticValueAttributeTransformer(@Nonnull final List<String> values)
	{
		this.values = values;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data)
	{
		// The list given to the constructor is passed on as is on every call.
		return AttributeTransformationResult.create(values, false, false, null);
	}
	
	private final List<String> values;
}
