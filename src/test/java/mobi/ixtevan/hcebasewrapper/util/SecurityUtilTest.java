package mobi.ixtevan.hcebasewrapper.util;

import static org.junit.Assert.assertEquals;

import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {

    @Test
    public void skippedChecksAreAcceptable() {
        assertEquals(SecurityLevel.ACCEPTABLE, SecurityUtil.verifyBasicSecurity(RuntimeEnvironment.getApplication(), true));
    }
}
