/*
 * Exception carrying a SecurityLevel and a readable threat message. The one-argument constructor
 * picks a fixed message for each level, while the two-argument one takes a message from the
 * caller. getMessage returns that stored message, not the text given to Exception's constructor.
 */
package mobi.ixtevan.hcebasewrapper.exception;

import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;

public class SecurityThreatException extends Exception {

    private String securityThreatMessage;
    private SecurityLevel securityLevel;

    /**
     * Switching on a null securityLevel throws NullPointerException, because a Java switch on an
     * enum needs a non-null value.
     */
    public SecurityThreatException(SecurityLevel securityLevel) {
        super("");

        switch (securityLevel) {
            // ACCEPTABLE sets no message, so getMessage returns null for it.
            case ACCEPTABLE:
                this.securityLevel = securityLevel;
                break;
            case ROOTED_DEVICE:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "Rooted device detected";
                break;
            case UNKNOWN_INSTALLER:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "This app was installed form untrusted sources";
                break;
            case DEBUGGABLE:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "App in debug mode";
                break;
            case HOOKING_APP_DETECTED:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "A malicious hooking framework is installed on this phone";
                break;
            case EMULATOR:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "App cannot run run on Emulator";
                break;
            case ADB_ENABLED:
                this.securityLevel = securityLevel;
                this.securityThreatMessage = "Please turn off Debug Mode in your phone settings";
                break;
            // Reached only by a level not named above; securityLevel then stays null.
            default:
                this.securityThreatMessage = "General threat";
        }
    }

    public SecurityThreatException(SecurityLevel securityLevel, String securityThreatMessage) {
        super(securityThreatMessage);
        this.securityLevel = securityLevel;
        this.securityThreatMessage = securityThreatMessage;
    }

    /**
     * Replaces the empty text passed to super by the one-argument constructor, so callers see the
     * level-based message.
     */
    @Override public String getMessage() {
        return securityThreatMessage;
    }

    public SecurityLevel getSecurityLever() {
        return securityLevel;
    }
}
