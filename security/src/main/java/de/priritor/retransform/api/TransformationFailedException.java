/*
 * Checked failure of a transformation; its only constructor takes both a message and a cause.
 */
package de.priritor.retransform.api;

public class TransformationFailedException extends Exception
{
	public TransformationFailedException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
