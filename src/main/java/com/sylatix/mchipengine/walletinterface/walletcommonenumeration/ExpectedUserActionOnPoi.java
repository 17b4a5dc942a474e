package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

import com.sylatix.mchipengine.emvtags.models.input.CvmResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.MobileSupportIndicatorModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCapabilitiesModel;

/**
 * What the cardholder is still expected to do at the point of interaction once the card has
 * answered: nothing more, enter an online PIN, or sign.
 */
public enum ExpectedUserActionOnPoi {
    NONE,
    ONLINE_PIN,
    SIGNATURE,
    UNKNOWN;

    /**
     * Magstripe transactions carry no CVM Results, so the expectation is read from the Mobile
     * Support Indicator and the terminal's CVM capabilities. A terminal that asks for CD-CVM, or
     * supports no CVM at all, expects nothing more; online PIN is preferred over signature when
     * the terminal supports both.
     */
    public static ExpectedUserActionOnPoi forMagstripe(MobileSupportIndicatorModel mobileSupportIndicator,
                                                       TerminalCapabilitiesModel terminalCapabilities) {
        if (mobileSupportIndicator.isSupportedByTheTerminal() && mobileSupportIndicator.isCdCvmRequired()) {
            return NONE;
        }
        if (!terminalCapabilities.isSupportedByTheTerminal()) {
            return UNKNOWN;
        }
        if (terminalCapabilities.isNoCvmOnlySupported()) {
            return NONE;
        }
        if (terminalCapabilities.isOnlinePinOnly() || terminalCapabilities.isOnlinePinAndSignature()) {
            return ONLINE_PIN;
        }
        if (terminalCapabilities.isSignatureOnly()) {
            return SIGNATURE;
        }
        return UNKNOWN;
    }

    /**
     * M/Chip transactions follow the CVM the terminal reports in its CVM Results (9F34).
     */
    public static ExpectedUserActionOnPoi forMChip(CvmResultsModel cvmResults) {
        if (cvmResults.isEmpty()) {
            return UNKNOWN;
        }
        switch (cvmResults.getCvmCode()) {
            case ONLINE_PIN:
                return ONLINE_PIN;
            case SIGNATURE:
                return SIGNATURE;
            case CDCVM:
            case NO_CVM_REQUIRED:
            case NO_CVM_PERFORMED:
                return NONE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * A remote payment has no point of interaction to act at.
     */
    public static ExpectedUserActionOnPoi forDsrp() {
        return NONE;
    }

    /**
     * The QR code is shown once the cardholder has been verified on the device; the merchant only
     * scans it.
     */
    public static ExpectedUserActionOnPoi forQrc() {
        return NONE;
    }
}
