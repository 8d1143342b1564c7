// Stand-in for the host-supplied database handed to the native core; the Java core stand-in calls
// none of its members.
package com.belrazo.isdk.core;

public interface MxBinderSDKDB {
}
