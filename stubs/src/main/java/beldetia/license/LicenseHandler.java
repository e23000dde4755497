/*
 * Stand-in for the outside licence server, written from its callers. There is no licence here:
 * it always refuses.
 */
package beldetia.license;

public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalStateException always: the product is not licensed
     */
    public void checkLicense(String product, String environment) {
        throw new IllegalStateException(product + " is not licensed.");
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }
}
