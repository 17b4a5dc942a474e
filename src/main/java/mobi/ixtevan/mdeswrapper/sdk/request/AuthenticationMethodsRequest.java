/*
 * Gson request body holding only a tokenUniqueReference string, empty by default so the key is
 * written unless set to null.
 */
package mobi.ixtevan.mdeswrapper.sdk.request;

import com.google.gson.annotations.SerializedName;

public class AuthenticationMethodsRequest{

	@SerializedName("tokenUniqueReference")
	private String tokenUniqueReference="";

	public String getTokenUniqueReference() {
		return tokenUniqueReference;
	}

	public void setTokenUniqueReference(String tokenUniqueReference) {
		this.tokenUniqueReference = tokenUniqueReference;
	}

}
