/* Stand-in for the native libraries libmxtp.so and libmxisdkcore.so that MxBinderSdkImpl loads:
 * the build compiles this empty file into both so that System.loadLibrary succeeds. The work of
 * the native core is done by the Java stand-in com.belrazo.isdk.core.MxBinderSdkCoreWrapper. */
void mx_stub_library(void) {
}
