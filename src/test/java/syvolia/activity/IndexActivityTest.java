/*
 * Robolectric tests of the index screen, each launching the app against the local app server and
 * following it to the screen with the web view. They drive the web view's clients and the activity
 * directly to check the welcome cover's timing, where links go, the back button, and how a picked
 * file reaches the page's callback.
 */
package syvolia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import syvolia.AppServerRule;
import syvolia.R;
import syvolia.demon.func.base.WebView2;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest
{
	@Rule
	public AppServerRule appServer = new AppServerRule();

	private Activity index;
	private WebView2 web;

	@Before
	public void start() throws Exception
	{
		// Launch runs the splash screen, and follow waits up to 10 seconds for it to open the
		// index screen.
		index = AndroidHost.follow(AndroidHost.launch(), 10000);
		web = index.findViewById(R.id.index_webview);
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever fell due, so delayed posts fire
	 * without real waiting.
	 */
	static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void welcomeImageCoversThePageForWelcomeStep()
	{
		ImageView cover = (ImageView) ((RelativeLayout) index.findViewById(R.id.activity_index)).getChildAt(1);

		assertEquals("http://webapp.example/", shadowOf(web).getLastLoadedUrl());
		int pixel = ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1);
		assertTrue("the green welcome image, not the blue index_page", Color.green(pixel) > Color.blue(pixel));
		// The logged sleep is 3000 ms, so the cover still shows at 2900 ms and is gone at 3000.
		idle(2900);
		assertEquals(View.VISIBLE, cover.getVisibility());
		idle(100);
		assertEquals(View.GONE, cover.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("jh").stream().anyMatch(log -> log.msg.equals("睡眠：3000")));
	}

	@Test
	public void linksFollowTheSiteRules()
	{
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowActivity shadow = shadowOf(index);

		client.onPageStarted(web, "http://other.example/a", null);
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/a", browser.getDataString());
		// A plain http link to another host goes to the browser, while the https form of the same
		// link starts nothing.
		client.onPageStarted(web, "https://other.example/a", null);
		assertNull(shadow.getNextStartedActivity());

		assertFalse(client.shouldOverrideUrlLoading(web, "http://other.example/a"));
		// tel: and mailto: links leave as intents and count as handled, while web links stay in
		// the view.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
		assertEquals("tel:123", shadow.getNextStartedActivity().getDataString());
		// From here on, an intent that no activity can take throws, so getting true for mailto:
		// shows that the failure is caught.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@webapp.example"));

		client.onPageStarted(web, "http://webapp.example/login", null);
		// The login page opens the login screen after 1000 ms: nothing is started at 999 ms, and
		// the intent appears at 1000.
		idle(999);
		assertNull(shadow.getNextStartedActivity());
		idle(1);
		Intent login = shadow.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(index.getIntent().getStringExtra("indexModel"), login.getStringExtra("indexModel"));
	}

	@Test
	public void backGoesBackOrHomeOnTheSecondPress() throws Exception
	{
		ShadowActivity shadow = shadowOf(index);

		// With no history, the first back press only shows a toast and a second press goes home.
		index.onBackPressed();
		assertEquals("再点击一次返回桌面", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
		index.onBackPressed();
		assertTrue(shadow.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Only Thread.sleep lets time pass here, so the press window runs on real time, and after
		// 1.5 s a press counts as a first one again.
		Thread.sleep(1500);
		index.onBackPressed();
		assertNull(shadow.getNextStartedActivity());

		shadowOf(web).pushEntryToHistory("http://webapp.example/");
		shadowOf(web).pushEntryToHistory("http://webapp.example/page");
		// With history, back goes back a page and sets the cache mode to skip the cache.
		index.onBackPressed();
		assertEquals("http://webapp.example/", web.getUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void pickedFileReachesThePage() throws Exception
	{
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		List<Object> answers = new ArrayList<>();
		Uri file = Uri.parse("content://files/1");

		// The page's callback here appends each answer to answers, so they arrive in order.
		chrome.onShowFileChooser(web, answers::add, null);
		ShadowActivity.IntentForResult chooser = shadowOf(index).getNextStartedActivityForResult();
		assertEquals(2, chooser.requestCode);
		shadowOf(index).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, (Uri[]) answers.get(0));
		assertNull(web.mUploadMessageForAndroid5);

		chrome.onShowFileChooser(web, answers::add, null);
		shadowOf(index).receiveResult(shadowOf(index).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick still answers, with an empty array.
		assertEquals(0, ((Uri[]) answers.get(1)).length);

		ValueCallback<Uri> single = answers::add;
		// openFileChooser can't be named through WebChromeClient, so it is found by reflection on
		// the anonymous client; that class is not public, hence setAccessible.
		Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		openFileChooser.setAccessible(true);
		openFileChooser.invoke(chrome, single, "*/*", "");
		chooser = shadowOf(index).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		shadowOf(index).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		// On the single-Uri path a cancel answers null, and the field is cleared.
		assertNull(answers.get(2));
		assertNull(web.mUploadMessage);
	}
}
