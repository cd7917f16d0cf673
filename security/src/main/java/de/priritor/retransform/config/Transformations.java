/*
 * Config for the steps applied to an attribute's values after its source: lowercasing, a list of
 * regex replacements with a drop option, splitting by a separator and adding constant values. Each
 * step sits in its own nested class with an enabled flag. The constructor replaces a missing step
 * with a disabled default, so getters never return null. validate collects each nested class's
 * result under its JSON name, and equals and hashCode cover all fields.
 */
package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class Transformations implements Validatable
{
	@JsonCreator
	public Transformations(@JsonProperty ("toLowerCase") final boolean toLowerCase, @JsonProperty ("regexAndReplacement") final RegexAndReplacementWrapper regexAndReplacement,
			@JsonProperty ("splitAttribute") final SplitAttribute splitAttribute, @JsonProperty ("addConstant") final AddConstant addConstant)
	{
		this.toLowerCase = toLowerCase;
		// Nulls come from JSON that omits a step; the defaults are disabled, so they add no
		// validation errors.
		if (regexAndReplacement == null)
		{
			this.regexAndReplacement = new RegexAndReplacementWrapper(false, null, null);
		}
		else
		{
			this.regexAndReplacement = regexAndReplacement;
		}
		if (splitAttribute == null)
		{
			this.splitAttribute = new SplitAttribute(false, null);
		}
		else
		{
			this.splitAttribute = splitAttribute;
		}
		if (addConstant == null)
		{
			this.addConstant = new AddConstant(false, null);
		}
		else
		{
			this.addConstant = addConstant;
		}
	}
	
	public boolean isToLowerCase()
	{
		return toLowerCase;
	}
	
	public RegexAndReplacementWrapper getRegexAndReplacement()
	{
		return regexAndReplacement;
	}
	
	public SplitAttribute getSplitAttribute()
	{
		return splitAttribute;
	}
	
	public AddConstant getAddConstant()
	{
		return addConstant;
	}
	
	public static Transformations createToLowerCase(final boolean toLowerCase)
	{
		return new Transformations(toLowerCase, null, null, null);
	}
	
	/**
	 * Produces an enabled regex step; the other steps get disabled defaults.
	 */
	public static Transformations createRegexAndReplacement(final boolean toLowerCase, final DropOption option, final List<RegexAndReplacement> entries)
	{
		final RegexAndReplacementWrapper wrapper = new RegexAndReplacementWrapper(true, entries, option);
		return new Transformations(toLowerCase, wrapper, null, null);
	}
	
	/**
	 * Same as the constructor with all nulls: every step disabled and no lowercasing.
	 */
	public static Transformations createEmpty()
	{
		return new Transformations(false, null, null, null);
	}
	
	/**
	 * The separator is nullable and only required once enabled is set.
	 */
	public static class SplitAttribute implements Validatable
	{
		@JsonCreator
		public SplitAttribute(@JsonProperty ("enabled") final boolean enabled, @Nullable @JsonProperty ("separator") final String separator)
		{
			this.enabled = enabled;
			this.separator = separator;
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
		
		@Nullable
		public String getSeparator()
		{
			return separator;
		}
		
		/**
		 * Disabled instances always pass; an enabled one with a null or empty separator gets an
		 * error under "separator".
		 */
		@Override
		public ValidationResult validate()
		{
			final ValidationResult result = ValidationResult.create();
			if (enabled)
			{
				if (separator == null || separator.isEmpty())
				{
					result.add("separator", "Separator must be set");
				}
			}
			return result;
		}
		
		/**
		 * Equality uses enabled and separator, so a disabled step with a leftover separator
		 * differs from one without.
		 */
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			final SplitAttribute that = (SplitAttribute) o;
			return enabled == that.enabled && Objects.equals(separator, that.separator);
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(enabled, separator);
		}
		
		private final boolean enabled;
		private final String separator;
	}
	
	/**
	 * values is kept as the given list, or an empty list for null; getValues hands out a read-only
	 * view of it.
	 */
	public static class AddConstant implements Validatable
	{
		@JsonCreator
		public AddConstant(@JsonProperty ("enabled") final boolean enabled, @Nullable @JsonProperty ("values") final List<String> values)
		{
			this.enabled = enabled;
			if (values == null)
			{
				this.values = Collections.emptyList();
			}
			else
			{
				this.values = values;
			}
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
		
		public List<String> getValues()
		{
			return Collections.unmodifiableList(values);
		}
		
		/**
		 * Only when enabled, each null or empty value adds an error keyed by its index inside a
		 * nested result; for example values ["a", ""] give one error at index 1, and an enabled
		 * step with no values passes.
		 */
		@Override
		public ValidationResult validate()
		{
			final ValidationResult result = ValidationResult.create();
			if (enabled)
			{
				final ValidationResult valueResult = ValidationResult.create();
				result.add(valueResult);
				for (int i = 0; i < values.size(); i++)
				{
					if (values.get(i) == null || values.get(i).isEmpty())
					{
						valueResult.add(i, "Value must not be empty");
					}
				}
			}
			return result;
		}
		
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			final AddConstant that = (AddConstant) o;
			return enabled == that.enabled && Objects.equals(values, that.values);
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(enabled, values);
		}
		
		private final boolean enabled;
		private final List<String> values;
	}
	
	/**
	 * Wraps the regex items with the enabled flag and the DropOption that applies to them; a
	 * missing option becomes NONE and missing items an empty list.
	 */
	public static class RegexAndReplacementWrapper implements Validatable
	{
		@JsonCreator
		public RegexAndReplacementWrapper(@JsonProperty ("enabled") final boolean enabled, @Nullable @JsonProperty ("items") final List<RegexAndReplacement> items,
				@Nullable @JsonProperty ("dropOption") final DropOption dropOption)
		{
			this.enabled = enabled;
			if (items == null)
			{
				this.items = Collections.emptyList();
			}
			else
			{
				this.items = items;
			}
			if (dropOption == null)
			{
				this.dropOption = DropOption.NONE;
			}
			else
			{
				this.dropOption = dropOption;
			}
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
		
		public List<RegexAndReplacement> getItems()
		{
			return Collections.unmodifiableList(items);
		}
		
		public DropOption getDropOption()
		{
			return dropOption;
		}
		
		/**
		 * Each item reports its own validity as a boolean; a false one adds "Regex is invalid" at
		 * its index, and nothing is checked while disabled.
		 */
		@Override
		public ValidationResult validate()
		{
			final ValidationResult result = ValidationResult.create();
			if (enabled)
			{
				final ValidationResult itemResult = ValidationResult.create();
				result.add(itemResult);
				for (int i = 0; i < items.size(); i++)
				{
					if (!items.get(i).validate())
					{
						itemResult.add(i, "Regex is invalid");
					}
				}
			}
			return result;
		}
		
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			final RegexAndReplacementWrapper that = (RegexAndReplacementWrapper) o;
			return enabled == that.enabled && Objects.equals(items, that.items) && dropOption == that.dropOption;
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(enabled, items, dropOption);
		}
		
		private final boolean enabled;
		private final List<RegexAndReplacement> items;
		private final DropOption dropOption;
	}
	
	/**
	 * toLowerCase has nothing to check, so only the three nested steps are validated.
	 */
	@Override
	public ValidationResult validate()
	{
		final ValidationResult result = ValidationResult.create();
		result.add("regexAndReplacement", regexAndReplacement.validate());
		result.add("splitAttribute", splitAttribute.validate());
		result.add("addConstant", addConstant.validate());
		return result;
	}
	
	/**
	 * Nested steps are compared via their own equals, which include every field, so two configs
	 * are equal only when all settings match, disabled steps included.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final Transformations that = (Transformations) o;
		return toLowerCase == that.toLowerCase && Objects.equals(regexAndReplacement, that.regexAndReplacement) && Objects.equals(splitAttribute, that.splitAttribute)
				&& Objects.equals(addConstant, that.addConstant);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(toLowerCase, regexAndReplacement, splitAttribute, addConstant);
	}
	
	/**
	 * NONE is also what a missing option in JSON turns into.
	 */
	public enum DropOption
	{
		DROP_USER_IF_NOT_APPLIED, //
		DROP_ATTRIBUTE_IF_NOT_APPLIED, //
		DROP_VALUE_IF_NOT_APPLIED, //
		NONE;
	}
	
	/**
	 * Primitive, so a missing toLowerCase in JSON reads as false.
	 */
	private final boolean toLowerCase;
	
	private final RegexAndReplacementWrapper regexAndReplacement;
	
	private final SplitAttribute splitAttribute;
	
	private final AddConstant addConstant;
}
