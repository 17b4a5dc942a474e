package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import com.sylatix.mpsdk.httpmanager.CustomSSLSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * The wallet's name for the SDK's {@link CustomSSLSocketFactory}: sockets from the delegate with
 * only the given TLS protocols enabled.
 */
public class FooSSLSocketFactory extends CustomSSLSocketFactory {

    public FooSSLSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        super(delegate, protocols);
    }
}
