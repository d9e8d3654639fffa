// Stand-in for the Android part of the EventBus library (org.greenrobot:eventbus, an AAR): without
// this class eventbus-java refuses register() on Android. Events are delivered on the posting thread.
package org.greenrobot.eventbus.android;

import org.greenrobot.eventbus.Logger;

public class AndroidComponentsImpl extends AndroidComponents {
    public AndroidComponentsImpl() { super(new Logger.SystemOutLogger(), null); }
}
