/*
 * Turns each attribute key from the AtlasUser adapter into a labelled option. Each option's target
 * is of type SYSTEM with the key as its name. The list is rebuilt on every call, in the adapter's
 * key order.
 */
package de.priritor.retransform.frontend;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.retransform.config.Target;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The targets that the admin UI offers for new attribute mappings: every attribute key that AtlasUser knows.
 */
@Component
public class AttributeMappingOptionProvider
{
	@Autowired
	public AttributeMappingOptionProvider(final AtlasUserAdapter atlasUserAdapter)
	{
		this.atlasUserAdapter = atlasUserAdapter;
	}
	
	@Nonnull
	public List<Option> getOptions()
	{
		// The label is the key's UI name, while the target keeps the raw key.
		return atlasUserAdapter.getKeys().stream() //
				.map(key -> new Option(AtlasUserKeys.getNameForUi(key), new Target(Target.Type.SYSTEM, key))) //
				.collect(Collectors.toList());
	}
	
	public static class Option
	{
		/**
		 * Package-private, so options are only built within this package.
		 */
		Option(final String label, final Target target)
		{
			this.label = label;
			this.target = target;
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public Target getTarget()
		{
			return target;
		}
		
		private final String label;
		private final Target target;
	}
	
	private final AtlasUserAdapter atlasUserAdapter;
}
