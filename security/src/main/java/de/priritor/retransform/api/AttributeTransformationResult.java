/*
 * Describes what a transformer produces for one attribute: a list of values, a drop flag, a
 * dropAll flag and an optional message. Every factory here delegates to create, which Jackson also
 * calls when reading JSON, so each instance is a TransformationResultImpl.
 */
package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.impl.TransformationResultImpl;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public interface AttributeTransformationResult
{
	@JsonCreator
	static AttributeTransformationResult create(@Nullable @JsonProperty ("values") final List<String> values, @JsonProperty ("drop") final boolean drop, //
			@JsonProperty ("dropAll") final boolean dropAll, @Nullable @JsonProperty ("message") final String message)
	{
		return new TransformationResultImpl(values, drop, dropAll, message);
	}

	// Sets drop but not dropAll, with no values.
	static AttributeTransformationResult createDrop(@Nullable final String message)
	{
		return create(Collections.emptyList(), true, false, message);
	}

	static AttributeTransformationResult createDrop()
	{
		return create(Collections.emptyList(), true, false, null);
	}

	// The reverse of createDrop: dropAll is set and drop stays false.
	static AttributeTransformationResult createDropAll(@Nullable final String message)
	{
		return create(Collections.emptyList(), false, true, message);
	}

	static AttributeTransformationResult createEmpty(@Nullable final String message)
	{
		return create(Collections.emptyList(), false, false, message);
	}

	@Nonnull
	List<String> getValues();

	@Nullable
	String getFirstValue();

	boolean isDrop();

	boolean isDropAll();

	boolean isEmpty();

	@Nullable
	String getMessage();
}
