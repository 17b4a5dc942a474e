/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the common/* paths.
 */
package stubs.backend;

public final class CommonRoutes {

    private final WalletBackend backend;

    CommonRoutes(WalletBackend backend) {
        this.backend = backend;
    }
}
