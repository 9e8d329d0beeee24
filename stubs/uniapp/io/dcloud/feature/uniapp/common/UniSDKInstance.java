// Stand-in for the uni-app SDK's page instance (no registry serves the SDK): keeps the Context the host gives it.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
