/*
 * Robolectric tests of the splash screen, which loads the index model from the local app server,
 * saves the app and welcome images under files/image, records their times in the app's database
 * and opens the index screen. With the server down, it gives up after its retries and shows a
 * dialog. stored reads one saved value, and the login tests use it too.
 */
package syvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import syvolia.AppServerRule;
import syvolia.demon.func.tool.SQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Rule
	public AppServerRule appServer = new AppServerRule();

	static String stored(String key)
	{
		// Reads the row for key through the app's own SQLiteHelper; the value sits in column val,
		// and a missing row gives null.
		Cursor cursor = new SQLiteHelper(RuntimeEnvironment.getApplication()).query(new String[] {key});

		return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("val")) : null;
	}

	@Test
	public void startUpSavesNewImagesAndOpensIndexWithTheModel() throws Exception
	{
		Activity index = AndroidHost.follow(AndroidHost.launch(), 10000);

		assertEquals(IndexActivity.class, index.getClass());
		assertEquals("http://webapp.example/", new JSONObject(index.getIntent().getStringExtra("indexModel")).getString("index"));
		assertEquals("欢迎使用", ShadowToast.getTextOfLatestToast());
		// Image files are named by kind and by the time in the model, so a new time means a new
		// file.
		File app = new File(index.getFilesDir(), "image/app.1765500000.jpeg");
		File welcome = new File(index.getFilesDir(), "image/welcome.1765500000.jpeg");
		assertTrue(app.length() > 0 && welcome.length() > 0);
		assertEquals("1765500000", stored("appTime"));
		assertEquals("1765500000", stored("welcomeTime"));

		// the same times again: no image is fetched
		app.delete();
		welcome.delete();
		assertEquals(IndexActivity.class, AndroidHost.follow(AndroidHost.launch(), 10000).getClass());
		// The deleted files are not fetched again, so the download follows the stored time, not
		// whether the file exists.
		assertFalse(app.exists() || welcome.exists());

		// a newer appTime on the server: that image alone is fetched again
		Path model = appServer.dir.resolve("index.json");
		// Only the app time is raised in index.json, which the server reads anew for each request.
		Files.writeString(model, Files.readString(model).replace("\"appTime\": 1765500000", "\"appTime\": 1765500001"));
		assertEquals(IndexActivity.class, AndroidHost.follow(AndroidHost.launch(), 10000).getClass());
		assertTrue(new File(index.getFilesDir(), "image/app.1765500001.jpeg").exists());
		assertFalse(welcome.exists());
		assertEquals("1765500001", stored("appTime"));

		// turning the phone destroys the splash screen, which then starts up again
		Activity main = AndroidHost.launch();
		// recreate destroys the splash screen in the middle of start-up, and the new instance must
		// still reach the index screen.
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isDestroyed());
		assertEquals(IndexActivity.class, AndroidHost.follow(main, 10000).getClass());
	}

	@Test
	public void startUpWithNoServerOffersRetryAfterThreeTries() throws Exception
	{
		// With the server stopped every request fails, and the last try logs 0 tries left before a
		// dialog offers retry or exit.
		appServer.server.stop();
		Activity main = AndroidHost.launch();

		assertSame(main, AndroidHost.follow(main, 5000));
		assertEquals("剩余尝试次数：0", ShadowLog.getLogsForTag("jh").stream().filter(log -> log.type == Log.VERBOSE && log.msg.startsWith("剩余"))
				.reduce((first, last) -> last).get().msg);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未知错误，请稍后再试", shadowOf(dialog).getTitle());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// Retry starts MainActivity again and kills the process, and nothing else is started.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
