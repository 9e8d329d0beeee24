// Stand-in for the uni-app SDK's module base class (no registry serves the SDK): the host sets mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
