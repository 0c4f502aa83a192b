/*
 * Robolectric tests of the login screen, reached by starting the index screen and feeding its web
 * view client the login page. They check refusals before and after a request to the local app
 * server, and a good login that stores the account and opens the index screen with its session
 * cookie. They also check the remember-password box, the reset and register links and the back
 * button.
 */
package syvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import stubs.AppServer;
import syvolia.AppServerRule;
import syvolia.R;
import syvolia.demon.func.base.WebView2;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Rule
	public AppServerRule appServer = new AppServerRule();

	/** The login page reached in the index screen, which opens LoginActivity. */
	static LoginActivity reachLogin(Activity index) throws Exception
	{
		WebView2 web = index.findViewById(R.id.index_webview);
		// The index screen opens LoginActivity after a delay, which follow waits up to 3 seconds
		// for; the cast fails if any other screen comes.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/login", null);

		return (LoginActivity) AndroidHost.follow(index, 3000);
	}

	static void fill(Activity login, String account, String password)
	{
		((EditText) login.findViewById(R.id.account_input)).setText(account);
		((EditText) login.findViewById(R.id.password_input)).setText(password);
	}

	static String field(Activity login, int id)
	{
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	@Test
	public void loginIsRefusedWithTheReason() throws Exception
	{
		LoginActivity login = reachLogin(AndroidHost.follow(AndroidHost.launch(), 10000));

		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		// Waits out the click throttle so that the next click reaches the field checks.
		Thread.sleep(1500);
		fill(login, "demo", "");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		fill(login, "demo", "demo123");
		// This click follows the last one at once, so it is refused as too frequent even though
		// both fields are filled, and no login request starts.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请勿频繁点击", ShadowToast.getTextOfLatestToast());
		assertNull(login.login);

		Thread.sleep(1500);
		fill(login, "demo", "wrong");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password keeps the screen: follow returns the same activity after 2 s, the toast
		// shows the server's message, and no account is stored.
		assertSame(login, AndroidHost.follow(login, 2000));
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(MainActivityTest.stored("auth"));
	}

	@Test
	public void loginStoresTheAccountAndOpensIndexWithTheSession() throws Exception
	{
		// a password with the query string's reserved characters
		Files.writeString(appServer.dir.resolve("users.txt"), "demo a&b=c+d#e 1 demo demo@webapp.example\n");
		LoginActivity login = reachLogin(AndroidHost.follow(AndroidHost.launch(), 10000));

		// The server decodes the query, so this login succeeds only if the app encodes &, =, + and
		// # in the password.
		fill(login, "demo", "a&b=c+d#e");
		login.findViewById(R.id.login_button).performClick();
		Activity index = AndroidHost.follow(login, 5000);
		assertEquals(IndexActivity.class, index.getClass());
		assertTrue(index.getIntent().getBooleanExtra("isLoginActivity", false));
		String sessionId = index.getIntent().getStringExtra("sessionId");
		// The session id is set as a cookie for the app's host, under the name the server sends.
		assertEquals(AppServer.COOKIE_ID + "=" + sessionId, CookieManager.getInstance().getCookie("http://webapp.example/"));
		// The session id must never appear in the log.
		assertTrue(ShadowLog.getLogsForTag("jh").stream().noneMatch(log -> log.msg.contains(sessionId)));
		assertEquals("demo", MainActivityTest.stored("auth"));
		// Without the remember box the password is stored as an empty string, not left out.
		assertEquals("", MainActivityTest.stored("password"));

		// from a login the login page opens at once, with the stored account and no password
		WebView2 web = index.findViewById(R.id.index_webview);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/login", null);
		login = (LoginActivity) AndroidHost.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("demo", field(login, R.id.account_input));
		assertEquals("", field(login, R.id.password_input));

		((CheckBox) login.findViewById(R.id.password_remember_checkbox)).setChecked(true);
		fill(login, "demo", "a&b=c+d#e");
		login.findViewById(R.id.login_button).performClick();
		// After a remembered login, the next login page fills in the password and keeps the box
		// ticked.
		login = reachLogin(AndroidHost.follow(login, 5000));
		assertEquals("a&b=c+d#e", field(login, R.id.password_input));
		assertTrue(((CheckBox) login.findViewById(R.id.password_remember_checkbox)).isChecked());
	}

	@Test
	public void linksOpenResetAndRegisterInTheBrowser() throws Exception
	{
		LoginActivity login = reachLogin(AndroidHost.follow(AndroidHost.launch(), 10000));

		// The password text opens the reset page and the register button opens the register page,
		// both as view intents for the browser.
		login.findViewById(R.id.password_text).performClick();
		assertEquals("http://webapp.example/reset", shadowOf(login).getNextStartedActivity().getDataString());
		login.findViewById(R.id.register_button).performClick();
		Intent register = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("http://webapp.example/register", register.getDataString());
	}

	@Test
	public void secondBackGoesHome() throws Exception
	{
		LoginActivity login = reachLogin(AndroidHost.follow(AndroidHost.launch(), 10000));

		// Back works as on the index screen: a toast on the first press, home on the second.
		login.onBackPressed();
		assertEquals("再点击一次返回桌面", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		login.onBackPressed();
		assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
