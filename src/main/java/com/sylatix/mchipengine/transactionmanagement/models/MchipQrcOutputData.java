/*
 * Pairs the finished QRC buffer bytes with the transaction id; both are stored as given and
 * returned as the same arrays by the QrcOutputData getters.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;

public class MchipQrcOutputData implements QrcOutputData {

  private byte[] mQrcBuffer;
  private byte[] mTransactionId;
   
  public MchipQrcOutputData(byte[] qrcBuffer, byte[] transactionId) {
    mQrcBuffer = qrcBuffer;
    mTransactionId = transactionId;
  }

  @Override
  public byte[] getQrcBuffer() {
    return mQrcBuffer;
  }

  @Override
  public byte[] getTransactionId() {
    return mTransactionId;
  }
}
