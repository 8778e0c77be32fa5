/*
 * Robolectric tests that drive MainActivity through launches, its trial and purchase counters, the
 * buy, Flash and back-key dialogs, the menu, touch keys and the lifecycle. Each test launches
 * through launch(), which keeps every controller so @After can interrupt each activity's
 * delayed-check thread. The counters live in SharedPreferences and the points in the AppConnect
 * singleton, and both carry over between launches within one test. @Before replaces the singleton
 * and installs the Flash package, so every test starts with 0 points and no Flash dialog.
 */
package com.milelix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.waps.AppConnect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows below apply to every test here, so every WebView records timers and keys, and every
 * showDialog prepares the dialog again before showing it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.RecordingWebView.class, MainActivityTest.PreparingActivity.class})
public class MainActivityTest {

	/** Prepares a managed dialog before every show, as Android does; Robolectric's shadow only before the first. */
	@Implements(Activity.class)
	public static class PreparingActivity extends ShadowActivity {
		/**
		 * getDialogById gives null on a first show, which is left to the superclass; a later show
		 * is prepared here first, which refreshes the buy dialog's points line. The cast makes
		 * this work only for MainActivity, the only activity these tests launch.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog != null)
				((MainActivity) realActivity).onPrepareDialog(id, dialog);
			return super.showDialog(id, args);
		}
	}

	/** Records the timers and keys that Robolectric's own WebView shadow passes to no engine. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Starts false; the lifecycle test reads it after pause and after resume.
		 */
		boolean timersPaused;
		/**
		 * Every dispatched KeyEvent, in dispatch order.
		 */
		final List<KeyEvent> keys = new ArrayList<>();

		@Implementation
		protected void pauseTimers() {
			timersPaused = true;
		}

		@Implementation
		protected void resumeTimers() {
			timersPaused = false;
		}

		@Implementation
		protected boolean dispatchKeyEvent(KeyEvent event) {
			// ArrayList.add always returns true, so every key is reported as handled.
			return keys.add(event);
		}
	}

	// Every controller from launch(), so @After can reach each activity's thread.
	private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

	/** A fresh SDK with 0 points, and the Flash player installed so that its dialog shows only where a test removes it. */
	@Before
	public void freshSdkAndFlashPlayer() {
		// Clears the shared instance, so the next getInstance builds a new one at 0 points and
		// points given in an earlier test are gone.
		AppConnect.getInstance(getApplication()).finalize();
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		flash.applicationInfo = new ApplicationInfo();
		flash.applicationInfo.packageName = flash.packageName;
		shadowOf(getApplication().getPackageManager()).installPackage(flash);
	}

	@After
	public void stopDelayedChecks() {
		// Interrupting each thread keeps a check that is still waiting from outlasting its test.
		for (ActivityController<MainActivity> controller : launched)
			controller.get().thread.interrupt();
	}

	private ActivityController<MainActivity> launch() {
		// setup() runs the activity through create, start and resume, so its counters have already
		// been read and written when this returns.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		launched.add(controller);
		return controller;
	}

	/** Launches with the trial run out and lets the delayed check open the buy dialog. */
	private ActivityController<MainActivity> launchExpired() {
		// 0 stays 0 on launch (see the countdown test), so this launch counts as expired.
		store("Adkey", 0);
		ActivityController<MainActivity> controller = launch();
		// Sending what 1 and idling the main looper does at once what the activity's thread does
		// after its wait; the five-second test waits for the thread instead.
		controller.get().mHandler.sendEmptyMessage(1);
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/** Each counter lives in SharedPreferences of its own name, under that name. */
	private static void store(String name, int value) {
		// commit writes before returning, so the next launch reads the new value.
		getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(name, value).commit();
	}

	private static int stored(String name) {
		// -1 marks a counter that was never written, as opposed to one set to 0.
		return getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, -1);
	}

	/** Puts points into the SDK stand-in, which has no way of its own to add them. */
	private static void givePoints(int points) throws Exception {
		Field field = AppConnect.class.getDeclaredField("points");
		field.setAccessible(true);
		// Sets the field on the instance the activity also gets from getInstance, so this works
		// before or after launch, as long as it runs after @Before.
		field.setInt(AppConnect.getInstance(getApplication()), points);
	}

	private static AlertDialog latestDialog() {
		// The last dialog shown anywhere in this test; the cast fails if it is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling delivers anything the click posted to the main looper, such as the points answers
		// AppConnect posts there.
		shadowOf(getMainLooper()).idle();
	}

	private static int sdkLogs(String message) {
		int count = 0;
		// AppConnect logs each call under its own name, so this counts calls; the log covers the
		// whole test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppConnect"))
			if (item.msg.equals(message))
				count++;
		return count;
	}

	@Test
	public void launchShowsTheGamePageFullScreenInLandscape() throws Exception {
		MainActivity activity = launch().get();
		WebView webView = activity.findViewById(R.id.webView01);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.PluginState.ON, webView.getSettings().getPluginState());
		assertEquals("file:///android_asset/game/index.html", shadowOf(webView).getLastLoadedUrl());
		// open throws if the asset is missing, which fails the test, so the loaded page must
		// exist.
		activity.getAssets().open("game/index.html").close();

		View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
		// The listener consumes moves and lets a press through to the page.
		assertTrue(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertFalse(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}

	@Test
	public void freeTrialCountsDownEightLaunchesThenStaysExpired() {
		// With nothing stored the first launch gives 7; each launch takes one and stores the
		// result, and the ninth launch finds 0 and keeps it.
		for (int expected : new int[] {7, 6, 5, 4, 3, 2, 1, 0, 0}) {
			assertEquals(expected, launch().get().number);
			assertEquals(expected, stored("Adkey"));
		}
	}

	@Test
	public void purchaseCountDecidesTheAllowance() {
		// With Adkey2 at 2, the allowance is Adkey1, one per launch: 100 becomes 99 and is stored
		// back, and at 0 it stays 0.
		store("Adkey2", 2);
		store("Adkey1", 100);
		assertEquals(99, launch().get().number);
		assertEquals(99, stored("Adkey1"));

		store("Adkey1", 0);
		assertEquals(0, launch().get().number);

		// Adkey2 at 5 is reported as number itself and stored unchanged.
		store("Adkey2", 5);
		assertEquals(5, launch().get().number);
		assertEquals(5, stored("Adkey2"));

		// Adkey2 at 6 resets both Adkey2 and Adkey to 0, although Adkey held 4.
		store("Adkey2", 6);
		store("Adkey", 4);
		assertEquals(0, launch().get().number);
		assertEquals(0, stored("Adkey2"));
		assertEquals(0, stored("Adkey"));
	}

	@Test
	public void pushAdIsAskedForOnlyWithThreeOrFewerLaunchesLeft() {
		// The first launch leaves 7, so no push ad; Adkey 4 leaves 3, which asks for one.
		launch();
		assertEquals(0, sdkLogs("getPushAd"));
		store("Adkey", 4);
		launch();
		assertEquals(1, sdkLogs("getPushAd"));
	}

	@Test
	public void expiredTrialOpensTheBuyDialogAfterFiveSecondsOnceThenOnResume() throws Exception {
		store("Adkey", 1);
		ActivityController<MainActivity> controller = launch();
		// Given after launch, these points are missing from the first dialog, which still reads 0;
		// only the resume below, which asks again, shows 40.
		givePoints(40);
		// Waits out the thread's real delay, so this test takes about five seconds.
		controller.get().thread.join();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(message(dialog).contains("积分:0"));

		// A second message shows no new dialog: the shown count stays 1.
		controller.get().mHandler.sendEmptyMessage(1);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		controller.pause().resume();
		assertTrue(latestDialog().isShowing());
		assertTrue(message(latestDialog()).contains("积分:40"));
	}

	@Test
	public void buyShortOfPointsKeepsTheDialogWhichStillClosesAndReopens() {
		ActivityController<MainActivity> controller = launchExpired();
		AlertDialog dialog = latestDialog();
		// With 0 points the purchase is refused: a toast, the dialog stays open and Adkey2 is
		// never written.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("积分不够，请下载推荐应用免费获取积分！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(-1, stored("Adkey2"));

		// The offers button opens the offer wall and closes the dialog; the resume shows it again
		// with fresh points.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, sdkLogs("showOffers"));
		assertFalse(dialog.isShowing());
		controller.pause().resume();
		assertTrue(dialog.isShowing());
		assertTrue(message(dialog).contains("积分:0"));
	}

	@Test
	public void buyWithHundredPointsRecordsThePurchaseDespiteAFailedRefresh() throws Exception {
		givePoints(150);
		ActivityController<MainActivity> controller = launchExpired();
		MainActivity activity = controller.get();
		// A failed refresh shows its error text in place of the points.
		activity.getUpdatePointsFailed("网络错误");
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = latestDialog();
		assertTrue(message(dialog).contains("积分:网络错误"));

		// A failure just before the click does not stop the purchase: 100 of the 150 points are
		// still spent.
		activity.getUpdatePointsFailed("网络错误");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(1, stored("Adkey2"));
		assertEquals(100, stored("Adkey1"));
		assertEquals(100, activity.number);
		activity.buy();
		// Spending 100 of 150 left 50, and the dialog already shows that.
		assertTrue(message(dialog).contains("积分:50"));
	}

	@Test
	public void buyDialogQuitFinishes() {
		MainActivity activity = launchExpired().get();
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingFlashPlayerAsksToInstallItOrQuit() {
		launch();
		assertNull(ShadowDialog.getLatestDialog());

		// Without the Flash package, launch asks for it: install opens a view intent for its page
		// and closes the dialog, and after a resume the dialog is back and quit finishes.
		shadowOf(getApplication().getPackageManager()).removePackage("com.adobe.flashplayer");
		ActivityController<MainActivity> controller = launch();
		AlertDialog dialog = latestDialog();
		assertTrue(message(dialog).contains("Adobe Flash Player"));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.mumayi.com/android-28957.html", intent.getDataString());
		controller.pause().resume();
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void backKeyConfirmFinishesAndDropsTheGame() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webView01);
		// onKeyDown returns true, so Back is consumed and only the confirm dialog decides.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Pausing a finishing activity loads a blank page and takes the WebView out of the layout.
		controller.pause();
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		assertNull(activity.findViewById(R.id.webView01));

		KeyEvent longMenu = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS);
		// A long-pressed Menu is still consumed after finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, longMenu));
	}

	@Test
	public void backKeyCancelReopensTheBuyDialogWhileExpired() {
		MainActivity activity = launchExpired().get();
		AlertDialog buyDialog = latestDialog();
		click(buyDialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(buyDialog.isShowing());
		// Cancelling Back while expired shows the buy dialog again instead of leaving it closed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(buyDialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void helpMenuShowsTheHelpText() {
		MainActivity activity = launch().get();
		// Item 0 is the help entry.
		shadowOf(activity).clickMenuItem(0);
		assertEquals(activity.getString(R.string.detail), message(latestDialog()));
	}

	@Test
	public void offerItemIsAddedOnceWhenFewLaunchesAreLeftOrAfterAPurchase() {
		// The first launch (7 left) has only help; Adkey 4 (3 left) adds offers as item 1, and a
		// stored purchase in Adkey2 adds it too.
		assertEquals(1, preparedMenu(launch().get()).size());

		store("Adkey", 4);
		MainActivity fewLeft = launch().get();
		assertEquals(2, preparedMenu(fewLeft).size());
		shadowOf(fewLeft).clickMenuItem(1);
		assertEquals(1, sdkLogs("showOffers"));

		store("Adkey2", 1);
		assertEquals(2, preparedMenu(launch().get()).size());
	}

	/** The menu as Android shows it the second time. */
	private static Menu preparedMenu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// A second prepare shows whether the offers item is added again; the sizes above show it
		// is added only once.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void lifecyclePausesResumesTimersAndReleasesTheSdk() {
		ActivityController<MainActivity> controller = launch();
		// Extract gives the RecordingWebView because @Config registers it.
		RecordingWebView webView = Shadow.extract(controller.get().findViewById(R.id.webView01));
		AppConnect sdk = AppConnect.getInstance(getApplication());
		controller.pause();
		assertTrue(webView.timersPaused);
		controller.resume();
		assertFalse(webView.timersPaused);
		controller.pause().stop().destroy();
		// After destroy the singleton is released, so getInstance builds a new one.
		assertNotSame(sdk, AppConnect.getInstance(getApplication()));
	}

	@Test
	public void touchBecomesKeyDownAndUpOnTheWebView() {
		MainActivity activity = launch().get();
		RecordingWebView webView = Shadow.extract(activity.findViewById(R.id.webView01));
		// A press sends key down, a move sends nothing and a release sends key up, all with the
		// given key code.
		activity.Touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0), KeyEvent.KEYCODE_DPAD_LEFT);
		activity.Touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0), KeyEvent.KEYCODE_DPAD_LEFT);
		activity.Touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0), KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, webView.keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, webView.keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, webView.keys.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, webView.keys.get(1).getKeyCode());
	}
}
