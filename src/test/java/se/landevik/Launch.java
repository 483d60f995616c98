/*
 * Builds whichever activity the package's launch intent names, takes it through setup, and prints
 * every shown text view under its window's decor view, walking the tree depth first; it asserts
 * nothing, so it fails only if the launch throws.
 */
package se.landevik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric, its host, launches the launcher activity as the launcher intent
 * does and this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("se.landevik");
		// The class comes from the intent's component name, so the printout follows whatever the
		// manifest marks as launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen of " + activity.getLocalClassName() + ":");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, so input boxes still show what they ask
			// for.
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText() + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
