// Stand-in for Flutter's MethodCall (the Flutter engine is a host program that can't run here).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    private final Object arguments;

    /** arguments: a Map of argument names to values, or null. */
    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
