/*
 * Plain holder with no JSON names. The confirm-provision step reads the two last-four values and
 * the status from it to build what the card shows.
 */
package mobi.ixtevan.vtswrapper.sdk.models.token;

/**
 * What the app may show of a stored token (TokenUtil.getTokenData).
 */
public class TokenData {

    private String vProvisionedTokenId;
    private String paymentInstrumentLast4;
    private String tokenLast4;
    /**
     * This is text, not the TokenStatus enum, so callers compare strings.
     */
    private String tokenStatus;

    public String getvProvisionedTokenId() {
        return vProvisionedTokenId;
    }

    public void setvProvisionedTokenId(String vProvisionedTokenId) {
        this.vProvisionedTokenId = vProvisionedTokenId;
    }

    public String getPaymentInstrumentLast4() {
        return paymentInstrumentLast4;
    }

    public void setPaymentInstrumentLast4(String paymentInstrumentLast4) {
        this.paymentInstrumentLast4 = paymentInstrumentLast4;
    }

    public String getTokenLast4() {
        return tokenLast4;
    }

    public void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
