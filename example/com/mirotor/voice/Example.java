// Plays a Godot game's part, and its page's, in one short session under Robolectric: the Godot host
// stand-in creates PhVoice from the manifest, and each voice_event and script sent to the page is printed.
package com.mirotor.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String PAGE = "<script>window.PHVoice = { command: function (c) {} };"
			+ " PhVoice.event('{\"kind\":\"ready\"}');</script>";

	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Godot godot = new Godot(activity);
		godot.connect("PhVoice", "voice_event", args -> System.out.println("voice_event " + args[0]));
		PhVoice voice = (PhVoice) godot.getPlugin("PhVoice");
		voice.start(PAGE);
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		WebView view = (WebView) root.getChildAt(root.getChildCount() - 1);
		// Robolectric runs no script, so the example speaks for the page through the bridge.
		Object bridge = shadowOf(view).getJavascriptInterface("PhVoice");
		Method event = bridge.getClass().getMethod("event", String.class);
		event.setAccessible(true);
		event.invoke(bridge, "{\"kind\":\"ready\"}");
		voice.command("{\"op\":\"join\",\"room\":\"lobby\"}");
		System.out.println("page runs " + shadowOf(view).getLastEvaluatedJavascript());
		voice.command("{\"op\":\"mic\",\"enabled\":true,\"request\":1}");
		// The user grants the microphone, and the host hands the answer on.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		godot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		System.out.println("page runs " + shadowOf(view).getLastEvaluatedJavascript());
		event.invoke(bridge, "{\"kind\":\"mic\",\"mic\":true,\"request\":1}");
		voice.close();
	}
}
