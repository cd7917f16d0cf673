/*
 * Holds where an attribute's values come from: one of the Type kinds plus the one field that kind
 * uses (key, field combiner expression, Groovy code, or a list of fields). Static factories fill
 * just the field for their type and null the rest; Jackson uses the same constructor. validate
 * checks only the field matching the type, and for expressions and Groovy code it delegates to a
 * throwaway transformer to test the text.
 */
package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.impl.FieldCombinerTransformer;
import de.priritor.retransform.impl.GroovyAttributeTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonIgnoreProperties (ignoreUnknown = true)
public class Source implements Validatable
{
	// UNMAPPED marks a source that produces no transformer; the translator skips it and validate
	// accepts it unchecked.
	public enum Type
	{
		SINGLE, //
		FIRST, //
		FIELD_COMBINER, //
		GROOVY, //
		UNMAPPED;
	}
	
	@Nonnull
	public static Source createGroovy(@Nonnull final String groovyCode)
	{
		return new Source(Type.GROOVY, null, null, groovyCode, null);
	}
	
	@Nonnull
	public static Source createSingle(@Nonnull final String fieldName)
	{
		return new Source(Type.SINGLE, fieldName, null, null, null);
	}
	
	@Nonnull
	public static Source createFieldCombiner(@Nonnull final String fieldCombinerExpression)
	{
		return new Source(Type.FIELD_COMBINER, null, fieldCombinerExpression, null, null);
	}
	
	@Nonnull
	public static Source createFirst(@Nonnull final List<String> fields)
	{
		return new Source(Type.FIRST, null, null, null, fields);
	}
	
	@Nonnull
	public static Source createUnmapped()
	{
		return new Source(Type.UNMAPPED, null, null, null, null);
	}
	
	// A missing type in JSON falls back to GROOVY rather than failing.
	@JsonCreator
	public Source(@JsonProperty ("type") final Type type, @JsonProperty ("key") final String key, @JsonProperty ("fieldCombinerExpression") final String fieldCombinerExpression,
			@JsonProperty ("groovyCode") final String groovyCode, @JsonProperty ("fields") final List<String> fields)
	{
		if (type == null)
		{
			this.type = Type.GROOVY;
		}
		else
		{
			this.type = type;
		}
		
		this.key = key;
		this.fieldCombinerExpression = fieldCombinerExpression;
		this.groovyCode = groovyCode;
		// Fields are copied into a new list and null becomes an empty list, so getFields never
		// returns null and later changes to the caller's list don't reach this object.
		if (fields == null)
		{
			this.fields = new ArrayList<>();
		}
		else
		{
			this.fields = new ArrayList<>(fields);
		}
	}
	
	public Type getType()
	{
		return type;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getFieldCombinerExpression()
	{
		return fieldCombinerExpression;
	}
	
	public String getGroovyCode()
	{
		return groovyCode;
	}
	
	public List<String> getFields()
	{
		return fields;
	}
	
	// Compares all five fields, so two sources of the same type differ if an unused field differs.
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		final Source other = (Source) o;
		return type == other.type && //
				Objects.equals(other.key, key) && //
				Objects.equals(fieldCombinerExpression, other.fieldCombinerExpression) && //
				Objects.equals(groovyCode, other.groovyCode) && //
				Objects.equals(fields, other.fields);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(type, key, fieldCombinerExpression, groovyCode, fields);
	}
	
	@Nonnull
	@Override
	public ValidationResult validate()
	{
		final ValidationResult result = ValidationResult.create();
		
		if (type == Type.UNMAPPED)
		{
			return result;
		}
		
		// For SINGLE, a null key and an empty key are treated alike.
		if (type == Type.SINGLE && StringUtil.isNullOrEmpty(key))
		{
			result.add("key", "Please enter a value.");
		}
		
		// For FIRST, errors go into a nested result under "fields": one per blank entry keyed by
		// its index, or a general error if the list is empty; for example fields ["mail", ""]
		// yields an error at index 1.
		if (type == Type.FIRST)
		{
			final ValidationResult fieldsValidation = ValidationResult.create();
			result.add("fields", fieldsValidation);
			if (!CollectionUtil.isNullOrEmpty(fields))
			{
				for (int i = 0; i < fields.size(); i++)
				{
					if (StringUtil.isNullOrEmpty(fields.get(i)))
					{
						fieldsValidation.add(i, "Please enter an attribute name.");
					}
				}
			}
			else
			{
				fieldsValidation.addError("Please enter at least one value for this transformer.");
			}
		}
		
		if (type == Type.FIELD_COMBINER)
		{
			if (StringUtil.isNullOrEmpty(fieldCombinerExpression))
			{
				result.add("fieldCombinerExpression", "Please enter a field combiner expression.");
			}
			else
			{
				// The transformer is built only to check the expression; true and "DEFAULT" are
				// fixed arguments for that check, and its own validation is nested under the field
				// key.
				final FieldCombinerTransformer transformer = new FieldCombinerTransformer(fieldCombinerExpression, true, "DEFAULT");
				result.add("fieldCombinerExpression", transformer.validate());
			}
		}
		
		if (type == Type.GROOVY)
		{
			if (StringUtil.isNullOrEmpty(groovyCode))
			{
				result.add("groovyCode", "You must enter some groovy code here.");
			}
			else
			{
				final GroovyAttributeTransformer groovyAttributeTransformer = new GroovyAttributeTransformer(groovyCode, "DEFAULT");
				result.add("groovyCode", groovyAttributeTransformer.validate());
			}
		}
		
		return result;
	}
	
	private final Type type;
	private final String key;
	private final String fieldCombinerExpression;
	private final String groovyCode;
	private final List<String> fields;
}
