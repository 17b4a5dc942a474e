/*
 * Shared string constants: a project number and a generic error message.
 */
package mobi.ixtevan.hcebasewrapper.constants;

public interface Constants {

    String FCM_PROJECT_NUMBER = "YOUR_FCM_PROJECT_NUMBER";
    String GENERIC_ERROR_MESSAGE = "An error has occurred";
}
