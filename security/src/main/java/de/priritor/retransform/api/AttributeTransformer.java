package de.priritor.retransform.api;

import de.priritor.commons.data.MapStructuredData;

import javax.annotation.Nonnull;

/**
 * Computes the values of one mapped attribute from one user's data.
 */
public interface AttributeTransformer
{
	/**
	 * @param data the attributes of one user as the connector delivers them
	 */
	@Nonnull
	AttributeTransformationResult transform(@Nonnull MapStructuredData data) throws TransformationFailedException;
}
