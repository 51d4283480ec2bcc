// Stand-in for the Godot engine's Android host, not the engine: it creates each plugin that the app
// manifest registers, hands it the activity's lifecycle and permission results, and hands the signals
// it emits to the game side, as a script's connect() would.
package org.godotengine.godot;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
	private static final String PLUGIN = "org.godotengine.plugin.v2.";

	private final Activity activity;
	private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, List<Consumer<Object[]>>> connections = new LinkedHashMap<>();

	public Godot(Activity activity) {
		this.activity = activity;
		try {
			Bundle meta = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			for (String key : meta.keySet()) {
				if (!key.startsWith(PLUGIN))
					continue;
				GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key)).getConstructor(Godot.class)
						.newInstance(this);
				plugins.put(plugin.getPluginName(), plugin);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity ignored, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity ignored) {
			}

			@Override
			public void onActivityResumed(Activity ignored) {
				plugins.values().forEach(GodotPlugin::onMainResume);
			}

			@Override
			public void onActivityPaused(Activity ignored) {
				plugins.values().forEach(GodotPlugin::onMainPause);
			}

			@Override
			public void onActivityStopped(Activity ignored) {
				plugins.values().forEach(GodotPlugin::onMainStop);
			}

			@Override
			public void onActivitySaveInstanceState(Activity ignored, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity ignored) {
				plugins.values().forEach(GodotPlugin::onMainDestroy);
			}
		});
	}

	public Activity getActivity() {
		return activity;
	}

	/** The plugin a script reaches with Engine.get_singleton(name). */
	public GodotPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	/** What a script's plugin.connect(signal, callable) does. */
	public void connect(String plugin, String signal, Consumer<Object[]> callable) {
		connections.computeIfAbsent(plugin + "." + signal, ignored -> new ArrayList<>()).add(callable);
	}

	public void emitSignal(GodotPlugin plugin, String signal, Object[] args) {
		for (Consumer<Object[]> callable : connections.getOrDefault(plugin.getPluginName() + "." + signal, List.of()))
			callable.accept(args);
	}

	/** The activity hands its permission results on through here. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		for (GodotPlugin plugin : plugins.values())
			plugin.onMainRequestPermissionsResult(requestCode, permissions, results);
	}
}
