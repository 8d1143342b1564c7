// Stand-in for the native tracer's log levels (libmxtracer is not available off-device).
package com.belrazo.mxtracer;

public enum MXLogLevel {
    Off, Error, Warn, Info
}
