// Stand-in for the uni-app SDK's callback (no registry serves the SDK): hands a result back to JavaScript.
package io.dcloud.feature.uniapp.bridge;

/**
 * Only invoke is declared. The SDK's interface also has invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
