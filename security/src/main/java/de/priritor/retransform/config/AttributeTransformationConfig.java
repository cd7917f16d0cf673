package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One attribute mapping: where the value comes from, where it goes and how it is changed on the way. The mapping marked
 * find-by gives the value that the user is found by; with update off the value is only written when the user is created.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class AttributeTransformationConfig
{
	// This constructor is for mappings built in code; it sets no transformations.
	public AttributeTransformationConfig(@Nonnull final Source source, @Nonnull final Target target, final boolean findBy, final boolean update)
	{
		this(source, target, findBy, update, null);
	}
	
	// The class annotation ignores unknown JSON properties. Missing findBy or update values read
	// as false.
	@JsonCreator
	public AttributeTransformationConfig(@JsonProperty ("source") final Source source, @JsonProperty ("target") final Target target,
			@JsonProperty ("findBy") final boolean findBy, @JsonProperty ("update") final boolean update,
			@Nullable @JsonProperty ("transformations") final Transformations transformations)
	{
		this.source = source;
		this.target = target;
		this.findBy = findBy;
		this.update = update;
		// JSON without transformations gets an empty set. getTransformations therefore never
		// returns null, and callers need no null check.
		if (transformations == null)
		{
			this.transformations = Transformations.createEmpty();
		}
		else
		{
			this.transformations = transformations;
		}
	}
	
	public Source getSource()
	{
		return source;
	}
	
	public Target getTarget()
	{
		return target;
	}
	
	public boolean isFindBy()
	{
		return findBy;
	}
	
	public boolean isUpdate()
	{
		return update;
	}
	
	@Nonnull
	public Transformations getTransformations()
	{
		return transformations;
	}
	
	private final Source source;
	private final Target target;
	private final boolean findBy;
	private final boolean update;
	private final Transformations transformations;
}
