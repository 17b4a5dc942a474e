package mobi.ixtevan.mdeswrapper.sdk;

import mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.listeners.UserValidationRequestListener;

/**
 * Some MDES transaction actions require validation of the card holder.
 * This interface represents the way library will acquire user authentication from the application method.
 */
public interface AuthenticationAcquirer
{

    /**
     * Customised implementation of this interface should provide a way to
     * collect user authentication from the application.
     *
     * @param userValidationObtainedListener listener to notify once the user authentication is obtained
     */
    void acquireAuthentication(UserValidationRequestListener.UserValidationObtainedListener userValidationObtainedListener);
}
