/*
 * Exposes one fixed integer as a compile-time resource id constant.
 */
package resourceids;

public final class ResourceIds {
    public static final int resId = 0x7f100027;
}
