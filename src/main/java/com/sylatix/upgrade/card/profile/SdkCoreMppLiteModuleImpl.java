/*
 * Builds a serializable MppLiteModule from another one: at construction, each of the source's
 * three parts is passed to the matching SdkCore implementation's constructor, and the getters
 * return those new objects. Remote payment data is optional, so it may be absent.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

import java.io.Serializable;

public class SdkCoreMppLiteModuleImpl implements MppLiteModule, Serializable {

	private static final long serialVersionUID = 9166967735179708625L;

	private CardRiskManagementData cardRiskManagementData;
	private ContactlessPaymentData contactlessPaymentData;
	private RemotePaymentData remotePaymentData;

	/**
	 * The source module must not be null. Its card risk management and contactless parts are
	 * passed on without a null check, so a null part goes straight into those constructors.
	 */
	public SdkCoreMppLiteModuleImpl(MppLiteModule mppLiteModule) {
		this.cardRiskManagementData = new SdkCoreCardRiskManagementDataImpl(mppLiteModule.getCardRiskManagementData());
		this.contactlessPaymentData = new SdkCoreContactlessPaymentDataImpl(mppLiteModule.getContactlessPaymentData());
		// When the source has no remote payment data, the field stays null and
		// getRemotePaymentData returns null.
		if (mppLiteModule.getRemotePaymentData() != null) {
			this.remotePaymentData = new SdkCoreRemotePaymentDataImpl(mppLiteModule.getRemotePaymentData());
		}
	}

	@Override
	public CardRiskManagementData getCardRiskManagementData() {
		return cardRiskManagementData;
	}

	@Override
	public ContactlessPaymentData getContactlessPaymentData() {
		return contactlessPaymentData;
	}

	@Override
	public RemotePaymentData getRemotePaymentData() {
		return remotePaymentData;
	}

}
