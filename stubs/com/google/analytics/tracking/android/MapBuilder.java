/*
 * Stand-in for Google Analytics v3's MapBuilder, which no registry here serves: it builds the map of an
 * event's fields for the EasyTracker stand-in.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		MapBuilder builder = new MapBuilder();
		builder.map.put("category", category);
		builder.map.put("action", action);
		builder.map.put("label", label);
		builder.map.put("value", value == null ? null : String.valueOf(value));
		return builder;
	}

	public Map<String, String> build()
	{
		return new LinkedHashMap<String, String>(map);
	}
}
