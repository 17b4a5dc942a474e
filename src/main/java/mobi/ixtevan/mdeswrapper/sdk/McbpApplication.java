/*
 * Gives access to the host Application and an Intent for card events.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.app.Application;
import android.content.Intent;

public interface McbpApplication {
    Application getApplication();
    Intent getCardEventIntent();
}
