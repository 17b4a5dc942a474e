/*
 * ApduListener that changes nothing: both callbacks return the proposed response unchanged, and
 * onTransactionStarted does nothing.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.listener;

import com.sylatix.mpsdk.interfaces.ApduListener;

public class MpSdkApduListener implements ApduListener {
    @Override
    public byte[] onReadRecord(byte sfi, byte recordNumber, byte[] proposedResponse) {
        return proposedResponse;
    }

    @Override
    public byte[] onSelectApdu(byte[] proposedResponse, byte[] aid) {
        return proposedResponse;
    }

    @Override
    public void onTransactionStarted() {

    }
}
