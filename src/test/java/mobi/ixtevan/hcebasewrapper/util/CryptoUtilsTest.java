package mobi.ixtevan.hcebasewrapper.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoUtilsTest {

    private static String bytes(int n) {
        return CryptoUtils.byteArrayToHex(new byte[n]);
    }

    @Test
    public void tlvLengthsAreBerEncoded() {
        assertEquals("05", CryptoUtils.getLengthInHex(bytes(5)));
        assertEquals("7f", CryptoUtils.getLengthInHex(bytes(127)));
        assertEquals("8180", CryptoUtils.getLengthInHex(bytes(128)));
        assertEquals("81ff", CryptoUtils.getLengthInHex(bytes(255)));
        assertEquals("820100", CryptoUtils.getLengthInHex(bytes(256)));
        // a record template holding a 248-byte issuer certificate and its neighbours
        String record = "70" + CryptoUtils.getLengthInHex(bytes(262)) + bytes(262);
        assertEquals(1 + 3 + 262, CryptoUtils.hexToByteArray(record).length);
    }

    @Test
    public void hexConvertsBothWaysAndRejectsOddInput() {
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, CryptoUtils.hexToByteArray("0aFF"));
        assertEquals("0AFF", CryptoUtils.byteArrayToHex(new byte[]{0x0a, (byte) 0xff}));
        assertEquals("9F", CryptoUtils.byteToHex((byte) 0x9f));
        assertEquals(0, CryptoUtils.hexToByteArray("abc").length);
    }

    @Test
    public void urlSafeBase64DropsAndRestoresPadding() {
        byte[] data = {(byte) 0xfb, (byte) 0xff};
        assertEquals("-_8", CryptoUtils.base64Encode(data));
        assertArrayEquals(data, CryptoUtils.base64Decode("-_8"));
    }

    @Test
    public void bitsAreCountedFromOne() {
        assertEquals(1, CryptoUtils.getBit((byte) 0x80, 8));
        assertEquals((byte) 0x81, CryptoUtils.setBit((byte) 0x80, 1));
        assertEquals((byte) 0x01, CryptoUtils.unsetBit((byte) 0x81, 8));
    }

    @Test
    public void randomHexHasTheAskedLength() {
        for (int i = 0; i < 500; i++) {
            assertTrue(CryptoUtils.createRandomHexString(8).matches("[0-9a-f]{8}"));
        }
    }
}
