/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the back end's fixed signature key.
 * Its public half is what the app holds as the server's key (res/values/strings_vts.xml:
 * publickey_signature_modulus, public_key_for_signature_verification); the server signs the device perso
 * data and the token data with it. Keys the server hands out in its answers (e.g. its encryption key)
 * are made at start instead.
 */
package stubs.backend;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

final class BackendKeys {

    private static final String SIGNATURE_KEY_PKCS8 =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC2ysk7+VYJ/oB8vIQoseV4YFiV5/wF5SjF62a4AZulgsBdGs2imNIJ6MvtFRMRf2DGbiX0EiJt3eTNtJTMUqcW9Z4OSFZwcCWxdaL0QtM7ZRoxh80G3EtZCX+NiXM50Iol/ooXdM+AH0WzeTllsNbE7JK53cUD6oFAinFgnBtgEVX8wfRglTNDu1uAzBH4qlMSjEno49hHyNSb9TobU9Qi2wXC40hQTQl+gbyWDcSNw/rsRMcu24CqWOtV38AYSqx5bm1eKZcnAcrIQ6WjCEwXdi3gt/qK2TF76hQeZQfZYjWMt/yleO0pdulunaFa2htHzwCeJfdSouvDgNBlnKpJAgMBAAECggEACErIuDTGZ2upLn9qy2HOlBhizGIat7W+lMPqA/zmr6pvyYl2vKKMHLD310h2dfu+SyIiDKFp+Gvxfjdr7JzvQYZg5ir36N/dheBdRRFm/bHHb2nGrkH+FQruQ2Bx3rSMH88dOpUs+JXyloKwTOGpzIMi4NWjo1rXBDODkythvojXBsrOsJ4zhmjXUyJFxIwUmPTT65PsG9sTQNErqvD3VMmlqrwcMQBD3T1msg1nNBF6mQrSVjIxBCLsEavaEwEA4KBQrEIxynjiQwf9ABpR+Uh5v6hqGz+fRPo6B7ND0iSMbaTtcdEaeyjdeeekDLBd43c23aNCpeG6VbxUaiCrAQKBgQDzo0+K6SsZ9BghMTrOaux0izWqcCgNbqTGSKNhaTTRXeWp801A1Rgm5MBpU1ZjaJfllXoSlnpuE+j09wDJ+HMoLhzVg/2BPmZgJlJgDbmcuenFIPEco1m52sQhSce8VVrVeb06yoca8+tf7j2uyRXCaC9KnaWUARc8RLmre2UI6QKBgQDAESFXsQfAOPWoA9Opb3HSuolD509otC89m7NHge6YMEBR4CNW3RKKH7eDs1ZmRWdw08jzXd29OeBQ58o7MhcTLgZ7IPbz1qNyj9aTVMjdudFhEvGCvp6uFZwss5wLaoJJ7X3kfiilfw0/YcvYXTR/Hrt+0bvdPFSkxyNEZCO6YQKBgBlQGV6MVS8QHkWskLiLgV+mav/3QSIMIdB8EYV4YcVy5P6gSaF3wlegIqGOyAXyAv4WZqVxvuya4vQ4iXtydbxx9gr0+Kyp6AcLVDmok2VGJ5SUlJhuHE9j/EadHMRjddmCGXf3PMw/FXBVF1GGkN0u5+LvuBlFd72KQmQfoOKpAoGAH5AxHIoZLfuuUygd1pBb8jd5a1FN+XTy9nrp4Wx220fCqjHdXN8DtvMzY09LeY8aSq5jLatVT019kY4l68h1hk9f/UgTjUrOnXsJ1jhushFhWUSVr9jHlvAyNB5oHHAqbR+8OpqI73mLocjeiPX4NJPGWDb7WoYZmuKm5wxV2sECgYEAuJg00b4lplAS1OQH6lcot7UvFi29ItMtMNjf8OlPszxiUK18QYB5RCfeFjW0rq+uZ0xF3O48vVBVVDWOh6D4+iFactmpzw8d+4X7UKPr9GKmTkASK0vwm2nNurd8Un6q4IePeNuv5D5ALP1j6q8Pjz49805K6z3VOQU3r7DRMLY=";

    private BackendKeys() {
    }

    static PrivateKey signatureKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNATURE_KEY_PKCS8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
