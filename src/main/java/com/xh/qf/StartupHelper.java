/*
 * Starts the Bootstrap loader from any Android Context through one static call.
 */
package com.xh.qf;

import android.content.Context;

import com.dravatro.mosquitool.loader.Bootstrap;

public class StartupHelper{
	public static void initialize(Context context){
		// Passes the application context, so callers may hand in any Context.
		Bootstrap.getInstance(context.getApplicationContext(), "YOUR_APP_KEY").startUp();
	}
}
