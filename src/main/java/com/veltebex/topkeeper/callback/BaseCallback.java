/*
 * Adds nothing to HttpCallback and inherits its logging of each error and response.
 */
package com.veltebex.topkeeper.callback;

public class BaseCallback extends HttpCallback {
}
