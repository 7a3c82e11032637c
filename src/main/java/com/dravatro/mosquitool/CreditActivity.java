/*
 * Shows the credits screen by inflating the activity_credit layout when the activity is created.
 */
package com.dravatro.mosquitool;

import android.app.Activity;
import android.os.Bundle;

public class CreditActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
	}
}
