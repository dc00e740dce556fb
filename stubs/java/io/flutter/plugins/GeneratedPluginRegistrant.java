// Stand-in for the class the Flutter tool generates (the Flutter engine is a host program that can't run here):
// no Flutter plugin is bundled, so it registers nothing.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {

    public static void registerWith(PluginRegistry registry) {
    }
}
