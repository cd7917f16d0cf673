/*
 * Names where a mapped value is written: a type from a fixed set and an attribute name. The
 * constructor doubles as Jackson's creator for "type" and "name", and neither value is checked
 * here; the validator does that.
 */
package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties (ignoreUnknown = true)
public class Target
{
	public enum Type
	{
		SYSTEM, //
		CROWD, //
		PROFILE, //
		CONFLUENCE_CP, //
		LINCHPIN, //
		JIRA_EPROP;
	}
	
	@JsonCreator
	public Target(@JsonProperty ("type") final Type type, @JsonProperty ("name") final String name)
	{
		this.type = type;
		this.name = name;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}
	
	private final Type type;
	private final String name;
}
