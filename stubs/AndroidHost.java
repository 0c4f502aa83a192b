/*
 * A stand-in for Android, the app's host, on Robolectric. It starts the stand-in app server (AppServer)
 * and points the JVM's http proxy at it, resolves the launcher intent from the manifest and creates that
 * activity, then starts each activity of the app that the app starts (Robolectric records them and starts
 * none), running the main looper with its clock in step with real time. It prints the app's log, each
 * screen it reaches, each toast and dialog shown and each intent for another app, and ends once the app
 * has started nothing for SETTLE_MS. Run: mvn -q test-compile exec:java
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost
{
	private static final long SETTLE_MS = 5000;
	private static final long STEP_MS = 100;

	/** The toasts and dialogs shown so far that are printed, or were shown before the launch. */
	private static int toasts, dialogs;

	public static void main(String[] args) throws IOException
	{
		AppServer server = new AppServer(Paths.get("stubs"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));

		Result result = new JUnitCore().run(AndroidHost.class);

		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		Activity screen = launch();

		for (Activity next = follow(screen, SETTLE_MS); next != screen; next = follow(screen, SETTLE_MS))
		{
			screen = next;
		}
		System.out.println("settled on " + screen.getClass().getSimpleName());
	}

	/** Creates the activity that the manifest names as the launcher, as Android does when the app is started. */
	public static Activity launch() throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		toasts = ShadowToast.shownToastCount();
		dialogs = ShadowDialog.getShownDialogs().size();

		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Creates, starts and shows the app's activity that the intent names. */
	public static Activity open(Intent intent) throws ClassNotFoundException
	{
		System.out.println("screen: " + intent.getComponent().getClassName() + " " + intent.getExtras());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Lets the app run for up to ms, printing the toasts and dialogs shown and the intents for other apps,
	 * one started intent a step. Once the app starts an activity of its own, opens that and returns it;
	 * else returns screen.
	 */
	public static Activity follow(Activity screen, long ms) throws Exception
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();

		// One started intent is taken per step, and the rest wait for a later call; Android starts
		// each one at once.
		for (long time = 0; time < ms; time += STEP_MS)
		{
			Thread.sleep(STEP_MS);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));

			if (ShadowToast.shownToastCount() > toasts)
			{
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (; dialogs < shown.size(); dialogs++)
			{
				AlertDialog dialog = (AlertDialog) shown.get(dialogs);
				System.out.println("dialog: " + shadowOf(dialog).getTitle()
						+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]"
						+ " [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
			}
			// An implicit intent is only printed here, where Android would resolve it to another
			// app.
			if (intent != null && intent.getComponent() != null)
			{
				return open(intent);
			}
			if (intent != null)
			{
				System.out.println("to another app: " + intent);
			}
		}

		return screen;
	}
}
