/*
 * Exposes one fixed integer as a compile-time resource id constant, kept in a sub-package.
 */
package resourceids.more;

public final class MoreResourceIds {
    public static final int resId = 0x7f11011e;
}
