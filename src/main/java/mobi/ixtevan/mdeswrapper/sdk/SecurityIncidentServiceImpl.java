/*
 * Responds to security incidents raised by the payment SDK. It shows the reason as a short toast,
 * logs the reason code and description, and clears stored preferences through DataManager when an
 * Mcbp instance exists.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.widget.Toast;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

public class SecurityIncidentServiceImpl implements SecurityIncidentService {
    private Context mContext;
    private McbpLogger mLogger;

    public SecurityIncidentServiceImpl(final Context context) {
        this.mContext = context;
        this.mLogger = McbpLoggerInstance.getInstance();
    }

    @Override
    public void onSecurityIncident(SecurityIncident securityIncident) {
        // Toast.makeText needs a thread with a Looper, so this callback has to arrive on such a
        // thread, normally the main thread.
        Toast.makeText(mContext, securityIncident.getReason(), Toast.LENGTH_SHORT).show();

        mLogger.d("Security Incident Reason Code: ", securityIncident.getReasonCode());
        mLogger.d("Security incident Reason description :", securityIncident.getReason());

        if (DataManager.get().getMcbp() != null) {
            DataManager.get().clearPrefs(mContext);
        }
    }
}
