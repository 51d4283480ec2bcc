/*
 * Tests PhVoice through the Godot host on a Robolectric activity: each test starts a session with
 * a small page, drives it from the game side with start, command and close, and speaks for the
 * page by calling the bridge's event method through reflection. The tests then check the
 * voice_event strings the game received and the last script the WebView was asked to evaluate. The
 * activity lifecycle is driven through the controller, and permission answers go through the host,
 * as the activity would hand them on.
 */
package com.mirotor.voice;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhVoiceTest {
	/**
	 * A mic-on command carrying request 1; PENDING and RESOLVED are the events the tests expect to
	 * bracket the permission dialog.
	 */
	private static final String MIC = "{\"op\":\"mic\",\"enabled\":true,\"request\":1}";
	private static final String PENDING = "{\"kind\":\"permission_pending\"}";
	private static final String RESOLVED = "{\"kind\":\"permission_resolved\"}";

	/**
	 * Field initializers run in order: the activity must exist before the host reads the manifest
	 * and registers its lifecycle callbacks, and the plugin is then taken from the host.
	 */
	private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	private final Activity activity = controller.get();
	private final Godot godot = new Godot(activity);
	private final PhVoice voice = (PhVoice) godot.getPlugin("PhVoice");
	/**
	 * Events are kept in arrival order and compared as whole lists, so any extra, missing or
	 * reordered event fails a test.
	 */
	private final List<String> events = new ArrayList<>();

	{
		// This block follows the fields, so events already exists when the listener is connected,
		// before any test body runs.
		godot.connect("PhVoice", "voice_event", args -> events.add((String) args[0]));
	}

	/**
	 * Comparison is by exact string, so key order and spacing must match; closed("audio") gives
	 * {"kind":"closed","mic":false,"reason":"audio"}.
	 */
	private static String closed(String reason) {
		return "{\"kind\":\"closed\",\"mic\":false,\"reason\":\"" + reason + "\"}";
	}

	/**
	 * The && guard makes the page skip the call while window.PHVoice is undefined.
	 */
	private static String script(String json) {
		return "window.PHVoice && window.PHVoice.command(" + json + ")";
	}

	/**
	 * Returns null when no WebView is attached to the decor view, which the tests use to check
	 * that a session has ended.
	 */
	private WebView view() {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof WebView)
				return (WebView) root.getChildAt(i);
		return null;
	}

	/** Calls PhVoice.event(json) as the page's script would. */
	private static void page(Object bridge, String json) throws Exception {
		// setAccessible lets invoke reach the method even when the bridge's class is not public.
		Method event = bridge.getClass().getMethod("event", String.class);
		event.setAccessible(true);
		event.invoke(bridge, json);
	}

	private Object bridge() {
		return shadowOf(view()).getJavascriptInterface("PhVoice");
	}

	/**
	 * Reuses the code of the last permission request, so the host passes the answer to every
	 * plugin as if the dialog returned it.
	 */
	private void answer(int result) {
		godot.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { RECORD_AUDIO }, new int[] { result });
	}

	/**
	 * Returns true only if the chrome client called grant; deny does nothing, so false covers both
	 * a denial and an ignored request. The one-element array lets the anonymous class record the
	 * result.
	 */
	private static boolean capture(WebChromeClient chrome, String origin, String... resources) {
		boolean[] granted = { false };
		chrome.onPermissionRequest(new PermissionRequest() {
			@Override
			public Uri getOrigin() {
				return Uri.parse(origin);
			}

			@Override
			public String[] getResources() {
				return resources;
			}

			@Override
			public void grant(String[] ignored) {
				granted[0] = true;
			}

			@Override
			public void deny() {
			}
		});
		return granted[0];
	}

	@Test
	public void hostCreatesPluginFromManifest() {
		assertEquals("PhVoice", voice.getPluginName());
		SignalInfo signal = voice.getPluginSignals().iterator().next();
		assertEquals("voice_event", signal.getName());
		assertArrayEquals(new Class<?>[] { String.class }, signal.getParamTypes());
	}

	@Test
	public void startLoadsHiddenLockedPage() {
		voice.start("<p>");
		WebView view = view();
		assertEquals(1, view.getLayoutParams().width);
		assertEquals(1, view.getLayoutParams().height);
		WebSettings settings = view.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
		assertTrue(settings.getBlockNetworkLoads());
		assertEquals("https://app.example/voice/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		// The cast selects the WebResourceRequest overload; any navigation away from the loaded
		// page is expected to be overridden.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, (android.webkit.WebResourceRequest) null));
		assertTrue(events.isEmpty());
	}

	@Test
	public void startRefusesBadHtmlAndInactiveActivity() {
		voice.start(null);
		// One character over 100,000, which must be refused.
		voice.start("x".repeat(100_001));
		controller.pause();
		voice.start("<p>");
		// Three refused starts plus the pause give four closed events in this order, and no view
		// is ever attached.
		assertEquals(List.of(closed("unavailable"), closed("unavailable"), closed("background"), closed("unavailable")),
				events);
		assertNull(view());
	}

	@Test
	public void newStartReplacesSessionAndDropsItsEvents() throws Exception {
		voice.start("<p>");
		WebView old = view();
		Object bridge = bridge();
		voice.start("<p>");
		// The replaced session's bridge still reaches the plugin, but its event must not reach the
		// game.
		page(bridge, "{\"kind\":\"ready\"}");
		assertTrue(events.isEmpty());
		assertNull(old.getParent());
		assertNotSame(old, view());
	}

	@Test
	public void pageEventsReachGame() throws Exception {
		voice.start("<p>");
		Object bridge = bridge();
		page(bridge, "{\"kind\":\"ready\"}");
		// A 40,000-character event is dropped without ending the session, while the malformed one
		// below ends it with reason audio.
		page(bridge, "{\"pad\":\"" + "x".repeat(40_000) + "\"}");
		assertEquals(List.of("{\"kind\":\"ready\"}"), events);
		page(bridge, "{ready");
		assertEquals(List.of("{\"kind\":\"ready\"}", closed("audio")), events);
		assertNull(view());
	}

	@Test
	public void liveMicTheGameNoLongerWantsMutes() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
		voice.start("<p>");
		Object bridge = bridge();
		String live = "{\"mic\":true,\"request\":1}";
		voice.command(MIC);
		page(bridge, live);
		voice.command("{\"op\":\"mic\",\"enabled\":false,\"request\":2}");
		// A live report for request 1 still passes, but once the page reports the mic live for
		// request 2, which the game turned off, the session closes with reason mute.
		page(bridge, live);
		page(bridge, "{\"mic\":true,\"request\":2}");
		assertEquals(List.of(live, live, closed("mute")), events);
	}

	@Test
	public void commandsRunInPage() {
		voice.command("{\"op\":\"join\"}");
		voice.start("<p>");
		WebView view = view();
		voice.command("{\"op\":\"join\"}");
		assertEquals(script("{\"op\":\"join\"}"), shadowOf(view).getLastEvaluatedJavascript());
		voice.command("{\"op\":\"close\"}");
		voice.start("<p>");
		// Malformed JSON from the game ends the new session; that is the final closed("audio")
		// event.
		voice.command("[");
		assertEquals(List.of(closed(""), closed("audio")), events);
	}

	@Test
	public void micWaitsForPermissionAcrossTheDialog() throws Exception {
		voice.start("<p>");
		WebView view = view();
		voice.command(MIC);
		assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The dialog pauses the activity, which keeps the session.
		controller.pause();
		shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
		answer(PackageManager.PERMISSION_GRANTED);
		// A grant that arrives while the activity is paused must not reach the page until it
		// resumes.
		assertNull(shadowOf(view).getLastEvaluatedJavascript());
		controller.resume();
		assertEquals(script(MIC), shadowOf(view).getLastEvaluatedJavascript());
		assertEquals(List.of(PENDING, RESOLVED), events);
	}

	@Test
	public void deniedMicReportsError() {
		voice.start("<p>");
		voice.command(MIC);
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals(List.of(PENDING, RESOLVED, "{\"kind\":\"mic_error\",\"reason\":\"permission\",\"mic\":false}"), events);
	}

	@Test
	public void captureGrantedOnlyToWantedAudioFromThePage() {
		voice.start("<p>");
		WebChromeClient chrome = shadowOf(view()).getWebChromeClient();
		String origin = "https://app.example";
		assertFalse(capture(chrome, origin, RESOURCE_AUDIO_CAPTURE));
		voice.command(MIC);
		// Wanting the mic is not enough: capture needs the app's RECORD_AUDIO permission too, then
		// only from the https origin and for audio alone.
		assertFalse(capture(chrome, origin, RESOURCE_AUDIO_CAPTURE));
		shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
		assertTrue(capture(chrome, origin, RESOURCE_AUDIO_CAPTURE));
		assertFalse(capture(chrome, "http://app.example", RESOURCE_AUDIO_CAPTURE));
		assertFalse(capture(chrome, "https://other.example", RESOURCE_AUDIO_CAPTURE));
		assertFalse(capture(chrome, origin, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE));
		voice.start("<p>");
		voice.command(MIC);
		// The first session's chrome client refuses capture even after the new session wants the
		// mic.
		assertFalse(capture(chrome, origin, RESOURCE_AUDIO_CAPTURE));
	}

	@Test
	public void speakerChosenUnlessHeadset() {
		AudioManager audio = activity.getSystemService(AudioManager.class);
		AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_SPEAKER).build();
		AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(TYPE_WIRED_HEADSET).build();
		shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker));
		voice.start("<p>");
		// With no headset attached, the built-in speaker becomes the communication device as soon
		// as a session starts.
		assertEquals(speaker, audio.getCommunicationDevice());
		shadowOf(audio).addOutputDevice(headset, true);
		ShadowLooper.idleMainLooper();
		assertNull(audio.getCommunicationDevice());
		shadowOf(audio).removeOutputDevice(headset, true);
		ShadowLooper.idleMainLooper();
		assertEquals(speaker, audio.getCommunicationDevice());
		voice.command("{\"op\":\"join\"}");
		audio.clearCommunicationDevice();
		// After an outside change clears the device mid-session, 700 ms of main-looper time is
		// enough for the speaker to be chosen again.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(speaker, audio.getCommunicationDevice());
		voice.close();
		assertNull(audio.getCommunicationDevice());
	}

	@Test
	public void sessionEndsOnCloseBackgroundAndCrash() {
		voice.start("<p>");
		voice.close();
		voice.start("<p>");
		WebView view = view();
		// A render crash is reported as handled and ends the session with reason audio.
		assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
		voice.start("<p>");
		voice.command(MIC);
		controller.pause();
		// The pause alone keeps the session while the mic request is pending; the stop ends it
		// with reason background.
		controller.stop();
		assertEquals(List.of(closed(""), closed("audio"), PENDING, closed("background")), events);
		assertNull(view());
	}
}
