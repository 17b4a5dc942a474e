/*
 * Gson model holding one string flag, serialized as isSecurityCodeApplicable.
 */
package mobi.ixtevan.mdeswrapper.sdk.object;

import com.google.gson.annotations.SerializedName;

public class ApplicableCardInfo{

	@SerializedName("isSecurityCodeApplicable")
	private String isSecurityCodeApplicable = "";
	
}
