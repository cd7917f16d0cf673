/*
 * Compiles a Groovy script once, in the constructor, and runs a fresh instance of it with its own
 * variable binding on each transform call. A compile error does not stop construction. It is kept
 * and reported by validate() and, as an exception, by every transform call. The script's return
 * value becomes a drop result, an empty result or a list of strings.
 */
package de.priritor.retransform.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Runs a Groovy script over the connector's attributes, given to it as the map {@code con}. The script returns a value,
 * a collection of values, or {@code DROP} to leave the attribute out. With an AtlasUserAdapter the script gets it as
 * {@code atlasUserAdapter}.
 */
public class GroovyAttributeTransformer implements AttributeTransformer
{
	/**
	 * Matched by identity, so only this exact object, as bound to the script, means drop; a script
	 * returning the string "DROP" is not treated as a drop.
	 */
	public static final Object DROP = new Object()
	{
		@Override
		public String toString()
		{
			return "DROP";
		}
	};
	
	public GroovyAttributeTransformer(@Nonnull final String groovyCode, @Nullable final String defaultTopLevelKey)
	{
		this(groovyCode, defaultTopLevelKey, null);
	}
	
	public GroovyAttributeTransformer(@Nonnull final String groovyCode, @Nullable final String defaultTopLevelKey, @Nullable final AtlasUserAdapter atlasUserAdapter)
	{
		this.defaultTopLevelKey = defaultTopLevelKey;
		this.atlasUserAdapter = atlasUserAdapter;
		
		Class<?> compiled = null;
		CompilationFailedException failure = null;
		try
		{
			// Each transformer gets its own class loader, with this class's loader as parent.
			compiled = new GroovyClassLoader(GroovyAttributeTransformer.class.getClassLoader()).parseClass(groovyCode);
		}
		catch (final CompilationFailedException e)
		{
			failure = e;
		}
		this.scriptClass = compiled;
		this.compilationFailure = failure;
	}
	
	@Nonnull
	@Override
	public AttributeTransformationResult transform(@Nonnull final MapStructuredData data) throws TransformationFailedException
	{
		if (compilationFailure != null)
		{
			throw new TransformationFailedException("Groovy code does not compile: " + compilationFailure.getMessage(), compilationFailure);
		}
		
		// A new binding and script object per call, so variables a script sets in one run are not
		// seen by the next.
		final Binding binding = new Binding();
		binding.setVariable("con", SingleAttributeTransformer.root(data, defaultTopLevelKey));
		binding.setVariable("DROP", DROP);
		// Bound even when null, so the name always resolves inside the script.
		binding.setVariable("atlasUserAdapter", atlasUserAdapter);
		
		final Object returned;
		// Any Exception, including a runtime error inside the script, becomes a
		// TransformationFailedException; Errors are not caught.
		try
		{
			final Script script = InvokerHelper.createScript(scriptClass, binding);
			returned = script.run();
		}
		catch (final Exception e)
		{
			throw new TransformationFailedException("Groovy code failed: " + e.getMessage(), e);
		}
		
		if (returned == DROP)
		{
			return AttributeTransformationResult.createDrop("Dropped by Groovy code");
		}
		final List<String> values = SingleAttributeTransformer.asStrings(returned);
		if (values.isEmpty())
		{
			return AttributeTransformationResult.createEmpty("Groovy code returned no value");
		}
		return AttributeTransformationResult.create(values, false, false, null);
	}
	
	@Nonnull
	public ValidationResult validate()
	{
		final ValidationResult result = ValidationResult.create();
		if (compilationFailure != null)
		{
			result.addError("Groovy code does not compile: " + compilationFailure.getMessage());
		}
		return result;
	}
	
	private final String defaultTopLevelKey;
	private final AtlasUserAdapter atlasUserAdapter;
	private final Class<?> scriptClass;
	private final CompilationFailedException compilationFailure;
}
