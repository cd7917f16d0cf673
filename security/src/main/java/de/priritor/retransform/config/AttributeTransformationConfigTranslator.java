/*
 * Turns a list of attribute transformation configs into a map from target key to transformer. The
 * builder-style with* setters fill shared settings. translate then walks each config and builds
 * its target key from the target type and name. It creates a base transformer from the source via
 * createTransformer and wraps it, with the per-target filter and static-value lists, in a
 * PostTransformingAttributeTransformer. The with* calls must come before translate, since
 * translate reads the fields when it runs.
 */
package de.priritor.retransform.config;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.impl.FieldCombinerTransformer;
import de.priritor.retransform.impl.FirstAttributeTransformer;
import de.priritor.retransform.impl.GroovyAttributeTransformer;
import de.priritor.retransform.impl.PostTransformingAttributeTransformer;
import de.priritor.retransform.impl.SingleAttributeTransformer;
import de.priritor.retransform.impl.StaticValueAttributeTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AttributeTransformationConfigTranslator
{
	/**
	 * Convenience path for one config; the returned map holds at most that one entry, so the
	 * source must not be UNMAPPED, otherwise the map is empty and next() throws
	 * NoSuchElementException.
	 */
	@Nonnull
	public static AttributeTransformer translate(@Nonnull final AttributeTransformationConfig attributeTransformationConfig, final boolean handleValuesAsExpressions, @Nullable final String defaultTopLevelKey)
	{
		return new AttributeTransformationConfigTranslator(Collections.singletonList(attributeTransformationConfig)) //
				.withHandleValuesAsExpressions(handleValuesAsExpressions) //
				.withDefaultTopLevelKey(defaultTopLevelKey) //
				.translate() //
				.values() //
				.iterator() //
				.next();
	}
	
	/**
	 * Keeps the given list as is; it is read only when translate runs.
	 */
	public AttributeTransformationConfigTranslator(@Nonnull final List<AttributeTransformationConfig> attributeTransformationConfigs)
	{
		this.attributeTransformationConfigs = attributeTransformationConfigs;
	}
	
	/**
	 * The prefix only affects targets of type PROFILE; with prefix "profile." and name "dept" the
	 * key becomes "profile.dept".
	 */
	@Nonnull
	public AttributeTransformationConfigTranslator withProfilePrefix(@Nonnull final String profilePrefix)
	{
		this.profilePrefix = profilePrefix;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withHandleValuesAsExpressions(final boolean handleValuesAsExpressions)
	{
		this.handleValuesAsExpressions = handleValuesAsExpressions;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withDefaultTopLevelKey(@Nullable final String defaultTopLevelKey)
	{
		this.defaultTopLevelKey = defaultTopLevelKey;
		return this;
	}
	
	/**
	 * Keys of this and the three following maps must be the full target strings built in
	 * translate, including any prefix, because they are looked up with that string.
	 */
	@Nonnull
	public AttributeTransformationConfigTranslator withDropAllIfValuesDontMatchAnyOfThese(@Nonnull final Map<String, List<String>> dropAllIfValuesDontMatchAnyOfThese)
	{
		this.dropAllIfValuesDontMatchAnyOfThese = dropAllIfValuesDontMatchAnyOfThese;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withRemoveValuesNotMatchingAnyOfThese(@Nonnull final Map<String, List<String>> removeValuesNotMatchingAnyOfThese)
	{
		this.removeValuesNotMatchingAnyOfThese = removeValuesNotMatchingAnyOfThese;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withRemoveValuesMatchingAnyOfThese(@Nonnull final Map<String, List<String>> removeValuesMatchingAnyOfThese)
	{
		this.removeValuesMatchingAnyOfThese = removeValuesMatchingAnyOfThese;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withAddTheseStaticValues(@Nonnull final Map<String, List<String>> addTheseStaticValues)
	{
		this.addTheseStaticValues = addTheseStaticValues;
		return this;
	}
	
	@Nonnull
	public AttributeTransformationConfigTranslator withAtlasUserAdapter(@Nullable final AtlasUserAdapter atlasUserAdapter)
	{
		this.atlasUserAdapter = atlasUserAdapter;
		return this;
	}
	
	@Nonnull
	public Map<String, AttributeTransformer> translate()
	{
		final Map<String, AttributeTransformer> attributeTransformerMap = new HashMap<>();
		
		for (final AttributeTransformationConfig config : attributeTransformationConfigs)
		{
			// Unmapped sources yield no transformer at all, so their target key gets no entry
			// unless a static value for it is added below.
			if (config.getSource().getType() == Source.Type.UNMAPPED)
			{
				continue;
			}
			
			final String targetString;
			
			switch (config.getTarget().getType())
			{
				case SYSTEM:
				case CROWD:
					targetString = config.getTarget().getName();
					break;
				
				case PROFILE:
					targetString = profilePrefix + config.getTarget().getName();
					break;
				
				// Both types share one prefix, so a CONFLUENCE_CP and a LINCHPIN target with the
				// same name map to one key and the later config in the list replaces the earlier.
				case CONFLUENCE_CP:
				case LINCHPIN:
					targetString = "CONFLUENCE.CP." + config.getTarget().getName();
					break;
				
				case JIRA_EPROP:
					targetString = "JIRA.EPROP." + config.getTarget().getName();
					break;
				
				default:
					targetString = "UNKNOWN." + config.getTarget().getName();
					break;
				
			}
			
			final AttributeTransformer attributeTransformer = createTransformer(config.getSource());
			
			// Each lookup yields null when the map has no entry for this target.
			final PostTransformingAttributeTransformer postTransformingAttributeTransformer = new PostTransformingAttributeTransformer(attributeTransformer,
					config.getTransformations(), dropAllIfValuesDontMatchAnyOfThese.get(targetString), removeValuesNotMatchingAnyOfThese.get(targetString),
					removeValuesMatchingAnyOfThese.get(targetString), addTheseStaticValues.get(targetString));
			
			attributeTransformerMap.put(targetString, postTransformingAttributeTransformer);
		}
		
		// Targets that only have static values, with no config of their own, still get a
		// transformer that supplies those values; targets already handled keep their wrapped
		// transformer, which received the same list above.
		addTheseStaticValues.entrySet().stream() //
				.filter(entry -> !attributeTransformerMap.containsKey(entry.getKey())) //
				.forEach(entry -> attributeTransformerMap.put(entry.getKey(), new StaticValueAttributeTransformer(entry.getValue())));
		
		return attributeTransformerMap;
	}
	
	/**
	 * UNMAPPED reaches the default branch and throws, which is why translate filters it out first.
	 * Groovy sources ignore handleValuesAsExpressions but receive the user adapter.
	 */
	@Nonnull
	public AttributeTransformer createTransformer(@Nonnull final Source source)
	{
		switch (source.getType())
		{
			case SINGLE:
				return new SingleAttributeTransformer(source.getKey(), handleValuesAsExpressions, defaultTopLevelKey);
			
			case FIRST:
				return new FirstAttributeTransformer(source.getFields(), handleValuesAsExpressions, defaultTopLevelKey);
			
			case FIELD_COMBINER:
				return new FieldCombinerTransformer(source.getFieldCombinerExpression(), handleValuesAsExpressions, defaultTopLevelKey);
			
			case GROOVY:
				return new GroovyAttributeTransformer(source.getGroovyCode(), defaultTopLevelKey, atlasUserAdapter);
			
			default:
				throw new IllegalArgumentException("Invalid source type " + source.getType());
		}
	}
	
	@Nonnull
	private final List<AttributeTransformationConfig> attributeTransformationConfigs;
	
	@Nonnull
	private String profilePrefix = "";
	
	/**
	 * Null and false are passed straight to each transformer unless set via the builder methods.
	 */
	private String defaultTopLevelKey = null;
	
	private boolean handleValuesAsExpressions = false;
	
	@Nonnull
	private Map<String, List<String>> dropAllIfValuesDontMatchAnyOfThese = Collections.emptyMap();
	
	@Nonnull
	private Map<String, List<String>> removeValuesNotMatchingAnyOfThese = Collections.emptyMap();
	
	@Nonnull
	private Map<String, List<String>> removeValuesMatchingAnyOfThese = Collections.emptyMap();
	
	@Nonnull
	private Map<String, List<String>> addTheseStaticValues = Collections.emptyMap();
	
	@Nullable
	private AtlasUserAdapter atlasUserAdapter;
}
