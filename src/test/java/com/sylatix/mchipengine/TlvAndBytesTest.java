/*
 * Exercises the EMV data layer directly: BER-TLV parsing and rebuilding of nested records,
 * rejection of malformed TLVs, the hex, char, append and padding rules of MChipByteArray, reading
 * of big-endian numbers into a long, and how PaymentFci and GpoResponse rewrite card data. Each
 * test builds its input as a hex string, turns it into bytes through MChipByteArray and checks the
 * result as hex again. No state is shared between tests.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sylatix.mchipengine.cardprofile.GpoResponse;
import com.sylatix.mchipengine.cardprofile.PaymentFci;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class TlvAndBytesTest {

    /**
     * 130 copies of "AB", that is 260 hex digits or 130 bytes of 0xAB. That is more than 127
     * bytes, so its length needs the long form 81 82.
     */
    private static final String LONG_VALUE = new String(new char[130]).replace("\0", "AB");

    @Test
    public void nestedRecordWithMultiByteTagsAndLongLengthParsesAndRebuilds() throws Exception {
        // 70 { 9F6B (track 2), BF0C { 9F6E }, DF8101 (three-byte tag, 130-byte value, length 81 82) }
        String inner = "9F6B03541333" + "BF0C06" + "9F6E03010203" + "DF81018182" + LONG_VALUE;
        // The inner data is 6 + 3 + 6 + 5 + 130 = 150 bytes, so the record starts 70 81 96. Any
        // length from 128 to 255 gives exactly two hex digits here, which is what the single byte
        // after 81 needs.
        String record = "7081" + Integer.toHexString(inner.length() / 2).toUpperCase() + inner;

        TlvObject tlv = TlvObject.parseBytes(MChipByteArray.of(record).getBytes());
        // Children are read from offset 0 of the outer value. The LinkedHashMap keeps them in
        // record order, which both the key list check and the byte-for-byte rebuild rely on.
        LinkedHashMap<MChipByteArray, TlvObject> tags = TlvObject.parseMultipleTlvsFromBytes(tlv.getValue(), 0);

        assertEquals(Arrays.asList(MChipByteArray.of("9F6B"), MChipByteArray.of("BF0C"), MChipByteArray.of("DF8101")),
                new ArrayList<>(tags.keySet()));
        // getLength holds the encoded length field, not the number: 81 82 means one following
        // length byte, 0x82 = 130.
        assertEquals("8182", tags.get(MChipByteArray.of("DF8101")).getLength().toHexString());
        // BF0C is a constructed template, so its value is parsed a second time to reach the nested
        // 9F6E.
        TlvObject thirdParty = TlvObject.parseMultipleTlvsFromBytes(tags.get(MChipByteArray.of("BF0C")).getValue(), 0)
                .get(MChipByteArray.of("9F6E"));
        assertEquals("010203", thirdParty.getValue().toHexString());
        // rebuilt from its children, the record is byte for byte the same
        assertEquals(record, new TlvObject(MChipByteArray.of((byte) 0x70), tags.values()).getBytes().toHexString());
    }

    @Test
    public void malformedTlvIsRejected() throws Exception {
        try {
            TlvObject.parseBytes(MChipByteArray.of("5A0812").getBytes()); // announces 8 bytes, holds 1
            fail();
        } catch (InvalidLengthException expected) {
        }
        try {
            new TlvObject(MChipByteArray.of("9F"), MChipByteArray.of("00")); // tag announces a second byte
            fail();
        } catch (InvalidLengthException expected) {
        }
        try {
            // A null value fails as invalid input, a different exception from the two length
            // mismatches above.
            new TlvObject(MChipByteArray.of("9F6E"), (MChipByteArray) null);
            fail();
        } catch (InvalidInputException expected) {
        }
    }

    @Test
    public void hexCharAndAppendRules() {
        // Long.toHexString(1500) gives the odd-length, lower-case "5dc". of(String) accepts it and
        // pads a leading zero nibble, giving 05 DC.
        assertEquals("05DC", MChipByteArray.of(Long.toHexString(1500)).toHexString());
        // The same rule applies to 840: "348" becomes 03 48.
        assertEquals("0348", MChipByteArray.of(Integer.toString(840, 16)).toHexString());
        // A char becomes its two bytes, high byte first, so U+6985 gives 69 85.
        assertEquals("6985", MChipByteArray.of('\u6985').toHexString());
        // For '1' (U+0031), byte 1 is 0x31, equal to the character's code.
        assertEquals('1', MChipByteArray.of('1').getByte(1));
        MChipByteArray track = MChipByteArray.of("D2");
        // appendBytes changes this array and returns it, so the result and the original are the
        // same object.
        assertSame(track, track.appendBytes(MChipByteArray.of("12")));
        assertEquals("D212", track.toHexString());
        // padLeading takes the total length in bytes, so the single byte 07 gets three zero bytes
        // in front of it.
        assertEquals("00000007", MChipByteArray.of("7").padLeading(4, (byte) 0).toHexString());
    }

    @Test
    public void numbersOfFiveOrMoreBytesAreRead() throws Exception {
        // Five bytes, big-endian: 0x1C * 2^32 + 0xBE991A14 = 120259084288 + 3197704724 =
        // 123456789012.
        assertEquals(123456789012L, ByteUtils.longFromByteArray(MChipByteArray.of("1CBE991A14").getBytes()));
        // Four 0xFF bytes come out as 4294967295, not -1, because the top byte is not
        // sign-extended.
        assertEquals(0xFFFFFFFFL, ByteUtils.longFromByteArray(MChipByteArray.of("FFFFFFFF").getBytes()));
        // Null, empty and nine-byte input (more than a long's eight bytes) are each rejected as
        // invalid input.
        for (byte[] bad : new byte[][]{null, new byte[0], new byte[9]}) {
            try {
                ByteUtils.longFromByteArray(bad);
                fail();
            } catch (InvalidInputException expected) {
            }
        }
    }

    @Test
    public void paymentFciAsksForProfilePdolThenMissingAdditionalEntries() throws Exception {
        DolEntry amount = new DolEntry(MChipByteArray.of("9F02").getBytes(), (byte) 6);
        DolEntry country = new DolEntry(MChipByteArray.of("9F1A").getBytes(), (byte) 2);
        // The FCI's PDOL (9F38) asks only for 9F02 with length 6. The 6F length is 9 bytes of 84
        // plus 2 + 18 of A5, giving 29 = 0x1D.
        String fci = "6F1D" + "8407A0000000041010" + "A512" + "500A4D617374657243617264" + "9F3803" + "9F0206";

        // Amount (9F02, 6 bytes) and country (9F1A, 2 bytes) are offered as additional PDOL
        // entries.
        PaymentFci paymentFci = new PaymentFci(MChipByteArray.of(fci).getBytes(), Arrays.asList(amount, country));

        // The profile's own entry comes first. Only the country, which the PDOL lacked, is
        // appended, so 9F02 appears once.
        assertEquals(Arrays.asList(amount, country), paymentFci.getPdolList());
        // The merged list is written back into the proprietary template as 9F02 06 9F1A 02.
        assertEquals("9F02069F1A02", paymentFci.getInnerFciProprietaryTemplateMap()
                .get(MChipByteArray.of("9F38")).getValue().toHexString());
    }

    @Test
    public void gpoResponseForcedToMagstripeClearsEmvModeAndReadsRecordOne() throws Exception {
        // Template 77 holds AIP 82 02 19 80 and AFL 94 08 with two four-byte entries, 08 01 01 00
        // and 10 01 02 00.
        byte[] gpo = MChipByteArray.of("770E8202198094080801010010010200").getBytes();
        assertEquals("1980", new GpoResponse(gpo, false).getAip().toHexString());
        // Forcing magstripe clears the 0x80 bit of the AIP's second byte (80 becomes 00). It keeps
        // only the first AFL entry, SFI 08 >> 3 = 1, record 1 to 1.
        GpoResponse magstripe = new GpoResponse(gpo, true);
        assertEquals("1900", magstripe.getAip().toHexString());
        assertEquals("08010100", magstripe.getAfl().toHexString());
    }
}
