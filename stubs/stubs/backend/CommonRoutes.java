/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the common/* paths, which act on the
 * tokens of more than one area at once. common/confirmProvision confirms a Visa token (VisaRoutes.confirm)
 * together with the local token made for the same card (LocalRoutes.confirm); both must succeed.
 */
package stubs.backend;

import org.json.JSONObject;

public final class CommonRoutes {

    private final WalletBackend backend;

    CommonRoutes(WalletBackend backend) {
        this.backend = backend;
        backend.route("common/confirmProvision", this::confirmProvision);
    }

    // common/confirmProvision: {vtsTokenToConfirm{tokenID, status, api}, localTokenToConfirm{deviceEnrollmentID, tokenID, status}?}
    private JSONObject confirmProvision(WalletBackend.Call call) throws Exception {
        JSONObject vts = call.body.optJSONObject("vtsTokenToConfirm");
        JSONObject local = call.body.optJSONObject("localTokenToConfirm");
        if (vts == null && local == null)
            throw new WalletBackend.Failure("INVALID_REQUEST", "Nothing to confirm");
        if (vts != null)
            backend.area(VisaRoutes.class).confirm(call.device, vts.optString("tokenID", null),
                    vts.optString("status"), vts.optString("api", null));
        if (local != null)
            backend.area(LocalRoutes.class).confirm(call.device, local.optString("deviceEnrollmentID", null),
                    local.optString("tokenID", null), local.optString("status"));
        return new JSONObject();
    }
}
