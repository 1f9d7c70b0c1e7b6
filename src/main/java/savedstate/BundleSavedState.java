/*
 * Writes the parent view state first, then the named bundles as a count, a key array and a bundle
 * array. The private constructor reads them back in that same order and rebuilds the map by
 * pairing each key with the bundle at the same index. Both createFromParcel forms go to that
 * constructor, passing the class loader on when one is supplied.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

/**
 * Saved state that also keeps a map of named {@link Bundle} states.
 */
public class BundleSavedState extends androidx.customview.view.AbsSavedState {
    /**
     * Starts empty from the public constructor, and its entries are what writeToParcel saves.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public BundleSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    private BundleSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);

        // The count comes first so both arrays can be sized before they are read.
        int size = in.readInt();
        String keys[] = new String[size];
        in.readStringArray(keys);
        Bundle values[] = new Bundle[size];
        in.readTypedArray(values, Bundle.CREATOR);
        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            // keys[i] pairs with values[i] because writeToParcel filled both arrays from the same
            // map index.
            states.put(keys[i], values[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states
                + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        int size = states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        dest.writeStringArray(keys);
        // Flags of 0 are passed to each Bundle as it is written.
        dest.writeTypedArray(values, 0);
    }

    public static final Creator<BundleSavedState> CREATOR =
            new ClassLoaderCreator<BundleSavedState>() {
                @Override
                public BundleSavedState createFromParcel(Parcel in) {
                    return new BundleSavedState(in, null);
                }

                @Override
                public BundleSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new BundleSavedState(in, loader);
                }

                @Override
                public BundleSavedState[] newArray(int size) {
                    return new BundleSavedState[size];
                }
            };
}
