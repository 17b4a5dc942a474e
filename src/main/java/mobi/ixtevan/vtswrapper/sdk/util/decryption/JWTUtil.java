/*
 * Splits JOSE compact strings on '.' into raw segment strings without decoding or validating them.
 * parse yields a JWSData for three segments and a JWEData for five, and throws an unchecked
 * RuntimeException for any other count. JWSData.getJwe base64-decodes its payload, so
 * DecryptionUtil can re-parse it through parseJwe as a nested JWE. All decoding of segment
 * contents is left to DecryptionUtil.
 */
package mobi.ixtevan.vtswrapper.sdk.util.decryption;

import java.nio.charset.StandardCharsets;

public class JWTUtil {
    /**
     * getType throws for counts other than 3 or 5, so the default label is reached only for the
     * JWE case.
     */
    public static JWTObject parse(String json) {
        switch (getType(json)) {
            case JWS:
                return new JWSData(json);
            case JWE:
            default:
                return new JWEData(json);
        }
    }

    /**
     * Bypasses the count check. Fewer than five segments fail inside the JWEData constructor as an
     * index error wrapped in RuntimeException, and extra segments are silently ignored.
     */
    public static JWEData parseJwe(String json) {
        return new JWEData(json);

    }

    /**
     * Because of the -1 limit, "a.b." splits into "a", "b" and "", three parts, so a JWS with an
     * empty signature still classifies as JWS.
     */
    private static JWTType getType(String json) {
        String[] parts = json.split("\\." , -1); // -1 keeps trailing empty parts.

        if(parts.length == 3){
            return JWTType.JWS;
        }
        else if(parts.length == 5){
            return JWTType.JWE;
        } else {
            throw new RuntimeException("Unknown type of compact serialized JWT passed, contains " + parts.length + " parts.");
        }
    }

    enum JWTType {

        JWE("JWE"),
        JWS("JWS");

        private final String type;

        JWTType(String type) {
            this.type = type;
        }
    }

    public static class JWTObject {

        private JWTType type;

        JWTObject(final JWTType type){
            this.type = type;
        }

        JWTType getType() {
            return type;
        }
    }
    /**
     * Segments in order are 0 header, 1 RSA-wrapped content key, 2 GCM nonce, 3 ciphertext and 4
     * authentication tag, all still base64url text.
     */
    public static class JWEData extends JWTObject {
        private String cek;
        private String dataSalt;
        private String cipherText;
        private String dataAuthTag;
        private String headerJsonEncoded;

        JWEData(final String jwe) {
            super(JWTType.JWE);
            try {
                String[] parts = jwe.split("\\.", -1);

                this.cek = parts[1];
                this.dataSalt = parts[2];
                this.cipherText = parts[3];
                this.dataAuthTag = parts[4];
                this.headerJsonEncoded = parts[0];

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        String getHeaderJsonEncoded() {
            return headerJsonEncoded;
        }

        public String getCek() {
            return cek;
        }

        public String getDataSalt() {
            return dataSalt;
        }

        public String getCipherText() {
            return cipherText;
        }

        public String getDataAuthTag() {
            return dataAuthTag;
        }

    }

    public static class JWSData extends JWTObject {

        private String payload;
        private String signature;
        private String headerJsonEncoded;

        /**
         * Repeats the three-part check for callers that reach the constructor directly. That
         * RuntimeException is caught and rewrapped below, so the message ends up as the cause.
         */
        JWSData(final String jws) {
            super(JWTType.JWS);
            try {
                String[] parts = jws.split("\\.", -1);

                if (parts.length != 3) {
                    throw new RuntimeException("Error parsing JWS, doesn't contain 3 parts, JWS:" + jws);
                }

                this.headerJsonEncoded = parts[0];
                this.payload = parts[1];
                this.signature = parts[2];

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getHeaderJsonEncoded() {
            return headerJsonEncoded;
        }
        public String getPayload() {
            return payload;
        }

        public String getSignature() {
            return signature;
        }

        /**
         * Decodes the payload as URL-safe base64 and reads it as UTF-8, giving the compact JWE
         * string that DecryptionUtil hands to parseJwe. An empty payload yields "".
         */
        public String getJwe() {
            return new String(DecryptionUtil.base64Decode(payload), StandardCharsets.UTF_8);
        }

    }
}
