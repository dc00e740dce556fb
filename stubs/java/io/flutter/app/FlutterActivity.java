// Stand-in for the Flutter v1 embedding's FlutterActivity: the Flutter engine is a host program that can't run here,
// so nothing renders; plugins get this activity and an in-process messenger.
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {

    private final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }
        };
    }
}
