// Stand-in for the Flutter v1 embedding's PluginRegistry (the Flutter engine is a host program that can't run here).
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
