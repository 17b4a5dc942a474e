package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

public interface FooInputValidationService {

    /**
     * The {@link #onValidationFailure(String, String)} is intended to be used to notify an
     * implementer that some input from a 3rd party is invalid.
     * @param methodName The method name of the failure
     * @param paramName The bad parameter name
     */
    void onValidationFailure(String methodName, String paramName);

}
