package com.dravatro.mosquitool.loader;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Bootstrap
{
	private static Bootstrap instance;

	private final Context context;
	private final String appKey;

	private Bootstrap(Context context, String appKey)
	{
		this.context = context;
		this.appKey = appKey;
	}

	/**
	 * Returns the one instance for the process, holding the context and app key it was first given.
	 */
	public static synchronized Bootstrap getInstance(Context context, String appKey)
	{
		if (instance == null)
		{
			instance = new Bootstrap(context, appKey);
		}
		return instance;
	}

	/**
	 * Reports the app's start to its analytics tracker, with the app key.
	 */
	public void startUp()
	{
		EasyTracker.getInstance(context).send(MapBuilder.createEvent("Start Up", appKey, "Bootstrap", null).build());
	}
}
