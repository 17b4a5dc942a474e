/*
 * Carries the result of a delete-card request, holding only the language, request id and optional
 * status code and description kept by its parent.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

public class DeleteCardApiOutput extends CmsDApiOutput {

    public DeleteCardApiOutput(String language, String requestId) {
        super(language, requestId);
    }

    public DeleteCardApiOutput(String language, String requestId, String statusCode, String statusDescription) {
        super(language, requestId, statusCode, statusDescription);

    }

    @Override
    public String toString() {
        // The parent's string is computed but discarded; only the class name is returned.
        super.toString();
        return DeleteCardApiOutput.class.getSimpleName();
    }
}
