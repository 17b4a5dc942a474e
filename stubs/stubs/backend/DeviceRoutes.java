/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the device/* paths shared by the three
 * token back ends: device/registerpush keeps the device's push token (used by WalletBackend.push),
 * device/report keeps the reports and exceptions the app sends.
 */
package stubs.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class DeviceRoutes {

    /** Reports received, as {device, type, body|exception}. */
    public final List<JSONObject> reports = new ArrayList<>();

    DeviceRoutes(WalletBackend backend) {
        backend.route("device/registerpush", this::registerPush);
        backend.route("device/report", this::report);
    }

    private JSONObject registerPush(WalletBackend.Call call) throws WalletBackend.Failure {
        String token = call.param("token");
        if (token == null || token.isEmpty())
            throw new WalletBackend.Failure("INVALID_TOKEN", "Push token missing");
        call.device.pushToken = token;
        return new JSONObject();
    }

    private JSONObject report(WalletBackend.Call call) throws Exception {
        JSONObject report = new JSONObject().put("device", call.device.id).put("type", call.param("type"));
        if (call.param("exception") != null)
            report.put("exception", call.param("exception"));
        if (call.param("body") != null)
            report.put("body", call.param("body"));
        synchronized (reports) {
            reports.add(report);
        }
        return new JSONObject();
    }
}
