/*
 * Checks one attribute mapping and collects the findings under "source", "target" and
 * "transformations". Source and transformation checks are delegated to those objects, while the
 * target checks are done here.
 */
package de.priritor.retransform.config;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;

@Component
public class AttributeTransformationConfigValidator
{
	@Nonnull
	public ValidationResult validate(@Nonnull final AttributeTransformationConfig config)
	{
		final ValidationResult result = ValidationResult.create();
		result.add("source", config.getSource().validate());
		
		final ValidationResult targetResult = ValidationResult.create();
		result.add("target", targetResult);
		// The two target checks are independent, so a mapping missing both type and name gets two
		// messages.
		if (config.getTarget().getType() == null)
		{
			targetResult.add("type", "Please choose a target type.");
		}
		if (StringUtil.isNullOrEmpty(config.getTarget().getName()))
		{
			targetResult.add("name", "Please enter a target attribute.");
		}
		
		result.add("transformations", config.getTransformations().validate());
		return result;
	}
}
