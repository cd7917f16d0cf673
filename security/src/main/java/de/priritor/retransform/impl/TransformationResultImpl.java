/*
 * Holds a fixed list of values, two drop flags and an optional message as a result whose fields
 * never change; getFirstValue and isEmpty both derive from the list.
 */
package de.priritor.retransform.impl;

import de.priritor.retransform.api.AttributeTransformationResult;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TransformationResultImpl implements AttributeTransformationResult
{
	public TransformationResultImpl(@Nullable final List<String> values, final boolean drop, final boolean dropAll, @Nullable final String message)
	{
		// Null becomes an empty list; otherwise the list is wrapped in an unmodifiable view, so
		// later changes to the caller's list still show through.
		this.values = values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
		this.drop = drop;
		this.dropAll = dropAll;
		this.message = message;
	}
	
	@Nonnull
	@Override
	public List<String> getValues()
	{
		return values;
	}
	
	@Nullable
	@Override
	public String getFirstValue()
	{
		// Returns null, not an exception, when there are no values.
		return values.isEmpty() ? null : values.get(0);
	}
	
	@Override
	public boolean isDrop()
	{
		return drop;
	}
	
	@Override
	public boolean isDropAll()
	{
		return dropAll;
	}
	
	@Override
	public boolean isEmpty()
	{
		return values.isEmpty();
	}
	
	@Nullable
	@Override
	public String getMessage()
	{
		return message;
	}
	
	private final List<String> values;
	private final boolean drop;
	private final boolean dropAll;
	private final String message;
}
