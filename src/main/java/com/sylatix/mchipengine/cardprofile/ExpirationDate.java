package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.WipeUtils;
import com.sylatix.mchipengine.utils.Wipeable;

/**
 * This class describes an expiration date for card profiles.
 */
public class ExpirationDate implements Wipeable {

  /**
   * Tag of the Application Expiration Date element.
   */
  public static final MChipByteArray APPLICATION_EXPIRATION_DATE_TAG =
      MChipByteArray.of(new byte[] {
          (byte) 0x5F, (byte) 0x24
      });

  /**
   * Expiration Date as a series of BCDs in {YY,MM} {YY,MM,DD} format.
   */
  private byte[] mRawDate;

  /**
   * Constructor.
   *
   * @param rawDate The expiration date to parse.
   * @throws MChipProfileException Thrown whenever the size of the raw date is invalid
   */
  public ExpirationDate(final byte[] rawDate) throws MChipProfileException {
    // The array is stored without a copy, so wipe() clears the caller's array as well.
    mRawDate = rawDate;

    // Only 2 bytes (YY MM) or 3 bytes (YY MM DD) are accepted. Null and every other length share
    // one reason code and differ only in the message.
    if (rawDate == null || (rawDate.length != 2 && rawDate.length != 3)) {
      String errorMessage;
      if (rawDate != null) {
        errorMessage = "" + MChipByteArray.of(rawDate);
      } else {
        errorMessage = "null";
      }

      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_EXPIRATION_DATE,
          "Invalid Expiration Date in DSRP profile data: " + errorMessage);
    }
  }

  /**
   * Convert raw date into an MChip Engine Date object.
   *
   * @return the converted date.
   */
  public MChipDate toMcmDate() {
    // Indexes 0 and 1 always exist because the constructor accepts only lengths 2 and 3.
    int year = (int) Bcd.bcdToDeciaml(new byte[] {
        mRawDate[0]
    });
    int month = (int) Bcd.bcdToDeciaml(new byte[] {
        mRawDate[1]
    });
    int day;
    if (mRawDate.length == 3) {
      day = (int) Bcd.bcdToDeciaml(new byte[] {
          mRawDate[2]
      });
    } else {
      // A two-byte date has no day and defaults to the first of the month.
      day = 1;
    }
    return new MChipDate(year, month, day);
  }

  /**
   * Convert raw date into a TlvObject.
   *
   * @return the converted date.
   * @throws InvalidInputException Thrown whenever the  input parsed to the constructor was null.
   * @throws InvalidLengthException Thrown whenever the  input parsed to the constructor was
   *                                invalid.
   * @throws InvalidTagException Thrown whenever the tag parsed to the constructor was invalid.
   */
  public TlvObject toTlv() throws InvalidInputException, InvalidLengthException,
      InvalidTagException {
    // The raw 2 or 3 bytes are wrapped unchanged under tag 5F24.
    return new TlvObject(APPLICATION_EXPIRATION_DATE_TAG, MChipByteArray.of(mRawDate));
  }

  /**
   * Wipes the raw date from memory.
   */
  @Override
  public void wipe() {
    WipeUtils.wipe(mRawDate);
  }
}
