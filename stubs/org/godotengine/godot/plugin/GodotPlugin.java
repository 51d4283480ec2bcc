// Stand-in for the Godot engine's plugin base class: the members a plugin calls or overrides, run by
// the Godot host stand-in instead of the native engine.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	protected void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	/** Only a declared signal reaches the game. */
	protected void emitSignal(String signal, Object... args) {
		for (SignalInfo info : getPluginSignals()) {
			if (info.getName().equals(signal)) {
				godot.emitSignal(this, signal, args);
				return;
			}
		}
		throw new IllegalArgumentException("Undeclared signal " + signal);
	}

	public void onMainPause() {
	}

	public void onMainResume() {
	}

	public void onMainStop() {
	}

	public void onMainDestroy() {
	}

	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
	}
}
