/*
 * Device check results: one acceptable state and six named detected conditions.
 */
package mobi.ixtevan.hcebasewrapper.enums;

public enum SecurityLevel {

    ACCEPTABLE,
    ROOTED_DEVICE,
    UNKNOWN_INSTALLER,
    DEBUGGABLE,
    HOOKING_APP_DETECTED,
    EMULATOR,
    ADB_ENABLED;

}
