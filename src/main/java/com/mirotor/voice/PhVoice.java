/*
 * Hosts a caller-supplied voice page in a hidden 1x1 WebView over the Godot activity and relays
 * JSON both ways. The game calls start, command and close, the page answers through a JavaScript
 * bridge, and each page event reaches the game as a voice_event signal. A generation counter,
 * bumped by every start and stop, lets callbacks from a replaced WebView see that they are stale.
 * The microphone needs three things: the game's mic intent, the RECORD_AUDIO runtime permission,
 * and a grant of the page's own capture request. A mic command that waits on the permission is
 * replayed once it is granted and the activity is in front. While a session is open, audio goes to
 * the built-in speaker unless a headset-type output is present, and this is rechecked when devices
 * change.
 */
package com.mirotor.voice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class PhVoice extends GodotPlugin {
	/**
	 * Permission results carrying any other request code are ignored.
	 */
	private static final int MIC_REQUEST = 8310;

	private WebView view;
	/**
	 * False from pause or stop until resume; while false, start refuses, evaluate drops scripts
	 * and mic grants are held back.
	 */
	private boolean active = true;
	/**
	 * Set when permission arrives while paused, so onMainResume replays pendingMic.
	 */
	private boolean grantedPending;
	private boolean asking;
	private String pendingMic;
	private int generation;
	/**
	 * Request number from the latest mic command; with intent off, a live-mic event whose request
	 * is at or above it ends the session (micRequest 5: request 5 stops, request 4 passes).
	 */
	private int micRequest;
	private boolean micIntent;
	/**
	 * Records that this class changed routing, so only its own change is undone.
	 */
	private boolean speakerSet;
	/**
	 * Carries the delayed speaker rechecks and the device callbacks; stopping clears it.
	 */
	private final Handler later = new Handler(Looper.getMainLooper());
	private AudioDeviceCallback routes;

	public PhVoice(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "PhVoice";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("voice_event", String.class));
	}

	private void event(String json) {
		emitSignal("voice_event", json);
	}

	private void closed(String reason) {
		// The reason is put into the JSON text as is; callers pass fixed words.
		event("{\"kind\":\"closed\",\"mic\":false,\"reason\":\"" + reason + "\"}");
	}

	@UsedByGodot
	public void start(final String html) {
		runOnUiThread(() -> {
			// Tears down any earlier session first, so at most one WebView exists; no closed event
			// is sent for it.
			stop("", false);
			Activity activity = getActivity();
			if (activity == null || !active || html == null || html.length() > 100_000) {
				closed("unavailable");
				return;
			}
			// Captured by every callback below and compared with generation to drop work from an
			// older session.
			final int mine = ++generation;
			final WebView webView = new WebView(activity);
			view = webView;
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(false);
			settings.setAllowContentAccess(false);
			settings.setGeolocationEnabled(false);
			settings.setBlockNetworkLoads(true);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			settings.setMediaPlaybackRequiresUserGesture(false);
			webView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void event(String json) {
					// Bridge calls arrive off the UI thread, so oversized input is dropped here
					// and the rest is handed over.
					if (json == null || json.length() > 40_000)
						return;
					runOnUiThread(() -> {
						if (mine != generation || view != webView)
							return;
						try {
							JSONObject value = new JSONObject(json);
							// A live microphone the game no longer wants closes the session.
							if (value.optBoolean("mic") && (!active || (!micIntent && value.optInt("request") >= micRequest))) {
								stop("mute");
								return;
							}
							PhVoice.this.event(json);
						} catch (Exception unused) {
							// Malformed JSON from the page ends the session as an audio failure.
							stop("audio");
						}
					});
				}
			}, "PhVoice");
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
					// Returning true blocks every navigation, so the view stays on the loaded
					// document.
					return true;
				}

				@Override
				public boolean onRenderProcessGone(WebView ignored, RenderProcessGoneDetail detail) {
					// Returning true keeps the app alive when the renderer dies; the session is
					// closed instead.
					stop("audio");
					return true;
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onPermissionRequest(PermissionRequest request) {
					String[] resources = request.getResources();
					// Only a request for exactly one resource, audio capture, qualifies.
					boolean audioOnly = resources.length == 1
							&& PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
					// The origin must match the https base URL used when loading the page.
					boolean trusted = "https".equals(request.getOrigin().getScheme())
							&& "app.example".equals(request.getOrigin().getHost());
					if (mine == generation && micIntent && active && trusted && audioOnly
							&& activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
					} else {
						request.deny();
					}
				}
			});
			ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
			// Attached to the decor view so the page runs, at one pixel so it is not seen.
			root.addView(webView, new FrameLayout.LayoutParams(1, 1));
			webView.setFocusable(false);
			webView.loadDataWithBaseURL("https://app.example/voice/", html, "text/html", "UTF-8", null);
			loudspeaker(true);
		});
	}

	@UsedByGodot
	public void command(final String json) {
		// Oversized or null commands are dropped without any event.
		if (json == null || json.length() > 40_000)
			return;
		runOnUiThread(() -> {
			if (view == null)
				return;
			try {
				JSONObject value = new JSONObject(json);
				String operation = value.optString("op");
				if ("close".equals(operation)) {
					stop("");
					return;
				}
				if ("mic".equals(operation)) {
					micIntent = value.optBoolean("enabled");
					micRequest = value.optInt("request");
					if (micIntent && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						// The command is kept for replay after the grant; asking stops onMainPause
						// from closing the session while the system dialog covers the activity.
						pendingMic = value.toString();
						asking = true;
						event("{\"kind\":\"permission_pending\"}");
						getActivity().requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_REQUEST);
						return;
					}
					// Turning the mic off cancels any replay still waiting.
					if (!micIntent) {
						pendingMic = null;
						asking = false;
						grantedPending = false;
					}
				}
				// Re-serialising through JSONObject yields valid JSON to paste into the script as
				// an object literal.
				evaluate(value.toString());
				// Mic and join can change the audio route, so routing is checked now and twice
				// more.
				if ("mic".equals(operation) || "join".equals(operation))
					settleSpeaker();
			} catch (Exception unused) {
				stop("audio");
			}
		});
	}

	private void evaluate(String encoded) {
		if (view == null || !active)
			return;
		// The guard makes the call a no-op until the page defines PHVoice; the result is
		// discarded.
		view.evaluateJavascript("window.PHVoice && window.PHVoice.command(" + encoded + ")", null);
	}

	@Override
	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Results that arrive after the session or the request has ended are ignored.
		if (requestCode != MIC_REQUEST || !asking || pendingMic == null || view == null)
			return;
		asking = false;
		event("{\"kind\":\"permission_resolved\"}");
		// An empty results array, as when the dialog is cancelled, counts as a denial.
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			if (active) {
				String pending = pendingMic;
				pendingMic = null;
				evaluate(pending);
			} else {
				// The grant came while paused; onMainResume replays the command.
				grantedPending = true;
			}
		} else {
			pendingMic = null;
			micIntent = false;
			event("{\"kind\":\"mic_error\",\"reason\":\"permission\",\"mic\":false}");
		}
	}

	private void stop(String reason) {
		stop(reason, true);
	}

	private void stop(String reason, boolean notify) {
		// Invalidates every callback captured by the current session before anything is torn down.
		generation++;
		micRequest = 0;
		micIntent = false;
		pendingMic = null;
		asking = false;
		grantedPending = false;
		loudspeaker(false);
		WebView current = view;
		if (current != null) {
			view = null;
			// The bridge is removed and the view detached before destroy, so the page can no
			// longer reach this class.
			current.removeJavascriptInterface("PhVoice");
			current.stopLoading();
			if (current.getParent() instanceof ViewGroup)
				((ViewGroup) current.getParent()).removeView(current);
			current.destroy();
		}
		if (notify)
			closed(reason);
	}

	private AudioManager audio() {
		Activity activity = getActivity();
		return activity == null ? null : (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
	}

	private void loudspeaker(boolean enabled) {
		AudioManager manager = audio();
		if (manager == null)
			return;
		if (!enabled) {
			// Drops the pending settle rechecks along with the route callbacks.
			later.removeCallbacksAndMessages(null);
			if (routes != null) {
				manager.unregisterAudioDeviceCallback(routes);
				routes = null;
			}
			if (speakerSet) {
				// From Android 12 routing uses the communication device; earlier versions use the
				// speakerphone flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					manager.clearCommunicationDevice();
				else
					manager.setSpeakerphoneOn(false);
				speakerSet = false;
			}
			return;
		}
		if (routes == null) {
			routes = new AudioDeviceCallback() {
				@Override
				public void onAudioDevicesAdded(AudioDeviceInfo[] ignored) {
					runOnUiThread(() -> applySpeaker());
				}

				@Override
				public void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) {
					runOnUiThread(() -> applySpeaker());
				}
			};
			// Device changes are delivered on the main-looper handler.
			manager.registerAudioDeviceCallback(routes, later);
		}
		applySpeaker();
	}

	private void settleSpeaker() {
		applySpeaker();
		// Rechecks at 700 ms and 2 s catch routes that the system settles late.
		later.postDelayed(this::applySpeaker, 700);
		later.postDelayed(this::applySpeaker, 2_000);
	}

	private void applySpeaker() {
		AudioManager manager = audio();
		// After stop clears view, queued rechecks do nothing.
		if (manager == null || view == null)
			return;
		boolean headset = false;
		for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
			headset |= headset(device.getType());
		// Failures from audio calls are swallowed and leave speakerSet unchanged.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (headset) {
					if (speakerSet) {
						manager.clearCommunicationDevice();
						speakerSet = false;
					}
					return;
				}
				AudioDeviceInfo current = manager.getCommunicationDevice();
				// Already on the speaker, whether set here or not, so speakerSet keeps its value.
				if (current != null && current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
					return;
				for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
					if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
						// speakerSet follows whether the system accepted the device.
						speakerSet = manager.setCommunicationDevice(device);
						break;
					}
				}
			} else {
				if (headset) {
					if (speakerSet) {
						manager.setSpeakerphoneOn(false);
						speakerSet = false;
					}
					return;
				}
				if (!manager.isSpeakerphoneOn())
					manager.setSpeakerphoneOn(true);
				speakerSet = true;
			}
		} catch (Exception ignored) {
		}
	}

	@UsedByGodot
	public void close() {
		runOnUiThread(() -> stop(""));
	}

	@Override
	public void onMainPause() {
		active = false;
		// A pause caused by the permission dialog keeps the session; any other pause closes it.
		if (!asking)
			stop("background");
	}

	@Override
	public void onMainStop() {
		active = false;
		// Stop closes even while a permission dialog is pending.
		stop("background");
	}

	@Override
	public void onMainResume() {
		active = true;
		// Replays only a command whose permission was granted while paused.
		if (grantedPending && pendingMic != null) {
			String pending = pendingMic;
			pendingMic = null;
			grantedPending = false;
			evaluate(pending);
		}
	}

	@Override
	public void onMainDestroy() {
		stop("background");
	}

	/**
	 * Wired, USB, Bluetooth SCO, A2DP and LE outputs and hearing aids all count as a headset here.
	 */
	private static boolean headset(int type) {
		return type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
				|| type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
				|| type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_HEARING_AID
				|| type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
	}
}
