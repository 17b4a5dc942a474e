/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the visa/* paths.
 */
package stubs.backend;

public final class VisaRoutes {

    private final WalletBackend backend;

    VisaRoutes(WalletBackend backend) {
        this.backend = backend;
    }
}
