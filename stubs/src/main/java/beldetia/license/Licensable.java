/*
 * Stand-in for the outside licence library, written from its callers: a product that is licensed.
 */
package beldetia.license;

public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String environment);
}
