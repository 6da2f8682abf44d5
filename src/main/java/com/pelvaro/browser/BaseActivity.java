/*
 * Reports its own start and stop to the shared ActivityStateManager and sends every activity
 * launch through CtxIntentChooserActivityLauncher. Each launch override passes the launcher a
 * callback. When the launcher calls setIntent, the callback invokes the matching parent method
 * with the intent it was given, keeping the original child, fragment, request code and options.
 * Subclasses therefore get the launcher's handling for any launch made through these methods.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import citrixSuper.androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.common.activitylauncher.CtxIntentChooserActivityLauncher;
import com.pelvaro.common.activitylauncher.ResolverFragment;

public class BaseActivity extends AppCompatActivity
{
	@Override
	protected void ctx_onStop()
	{
		super.ctx_onStop();
		// The 0 only applies if this call creates the manager. The call also makes this activity
		// the one whose configuration changes decrement reads.
		ActivityStateManager.getInstance(this, 0).decrement();
	}

	@Override
	protected void ctx_onStart()
	{
		super.ctx_onStart();
		// The parent's start runs first, then the count goes up and may fire the foreground step.
		ActivityStateManager.getInstance(this, 0).increment();
	}
	
	@Override
	public void startActivity(final Intent intent)
	{
		CtxIntentChooserActivityLauncher.startActivity(this, intent, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				// Goes through BaseActivity.super, because calling startActivity here would
				// re-enter this override and pass the intent back to the launcher.
				BaseActivity.super.startActivity(newIntent);
			}
		});
	}

	@Override
	public void startActivity(final Intent intent, final Bundle options)
	{
		// The options go to the launcher and are also kept for the final parent call.
		CtxIntentChooserActivityLauncher.startActivity(this, intent, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				BaseActivity.super.startActivity(newIntent, options);
			}
		}, options);
	}

	@Override
	public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode)
	{
		CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				// Keeps the original child and request code and uses only the intent returned by
				// the launcher.
				BaseActivity.super.startActivityFromChild(child, newIntent, requestCode);
			}
		});
	}

	@Override
	public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode,
									   final Bundle options)
	{
		CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode, options, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				BaseActivity.super.startActivityFromChild(child, newIntent, requestCode, options);
			}
		});
	}

	@Override
	public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode)
	{
		CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				// Same pattern for fragment launches, keeping the fragment and request code.
				BaseActivity.super.startActivityFromFragment(fragment, newIntent, requestCode);
			}
		});
	}

	@Override
	public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode,
										  final Bundle options)
	{
		CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, options, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				BaseActivity.super.startActivityFromFragment(fragment, newIntent, requestCode, options);
			}
		});
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode)
	{
		CtxIntentChooserActivityLauncher.startActivityForResult(this, intent, requestCode, new ResolverFragment.Callback()
		{
			@Override
			public void setIntent(Intent newIntent)
			{
				// The request code passes through unchanged, so onActivityResult matches it as the
				// caller expects.
				BaseActivity.super.startActivityForResult(newIntent, requestCode);
			}
		});
	}
}
