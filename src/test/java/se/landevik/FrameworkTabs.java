package se.landevik;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): Robolectric's own TabActivity and TabHost shadows only
 * record the tabs, so these empty shadows take their place and the framework's code runs, creating
 * each tab's activity as a device does.
 */
public class FrameworkTabs {
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** A tab's activity is started in-process, where the host has no SDK sandbox to ask. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Always false, so the tab's activity takes the ordinary in-process start path.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
