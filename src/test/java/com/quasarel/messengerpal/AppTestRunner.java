/*
 * Sets up the JUnit runner that every app test uses. It adds packages that Robolectric's
 * instrumenting class loader must leave alone, and it swaps in shadows for the tab classes and the
 * SDK-sandbox check. Classes left unacquired are loaded once by the ordinary loader, so any static
 * state in them is shared by every test in the JVM.
 */
package com.quasarel.messengerpal;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Runs the app under Robolectric as its host: httpclient's own org.apache.http classes (not
 * android-all's), and the replacement server once for the whole JVM, outside the sandbox. The shadows below, named in robolectric.properties, let the real TabHost run, so
 * its tabs start their child activities.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from Robolectric's default configuration for this method and only adds
		// exclusions, so every other class stays instrumented as usual.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Reports every intent as not meant for the SDK sandbox, so activity starts always take
		 * the ordinary path.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
