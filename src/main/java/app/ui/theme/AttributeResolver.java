package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

/**
 * Risolutore per attributi del tema.
 * Gestisce caricamento risorse, attributi riferiti al tema e controllo del fontScale.
 */
public class AttributeResolver {

    /**
     * Carica ColorStateList da TypedArray con supporto AppCompatResources.
     *
     * Pattern:
     * 1. Prova AppCompatResources.getColorStateList() se esiste resource ID
     * 2. Fallback a attrs.getColorStateList()
     */
    public static ColorStateList loadColorStateList(Context context,
                                                     TypedArray attrs,
                                                     int index) {
        // hasValue and a non-zero resource id are both required before AppCompatResources is tried. A
        // literal color in the attribute has no resource id, so it skips the loader and is read
        // directly below.
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                // A list from AppCompatResources takes priority over the TypedArray value. A null from
                // it falls through to the plain lookup, so the result is null only when the
                // attribute gives no color.
                ColorStateList csl = AppCompatResources.getColorStateList(context, resourceId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        // Fallback: non-compat version
        return attrs.getColorStateList(index);
    }

    /**
     * Carica ColorStateList da TintTypedArray (compat style).
     */
    public static ColorStateList loadColorStateListCompat(Context context,
                                                           TintTypedArray attrs,
                                                           int index) {
        // Same order as loadColorStateList, but for the appcompat TintTypedArray wrapper: the
        // loader comes first, then the array's own value.
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, resourceId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        // Fallback: TintTypedArray supporta ColorStateList nativo
        return attrs.getColorStateList(index);
    }

    /**
     * Carica dimensione in pixel.
     * Se il valore è di tipo TYPE_ATTRIBUTE, lo risolve nel tema corrente.
     */
    public static int loadDimensionPixelSize(Context context,
                                              TypedArray attrs,
                                              int index,
                                              int defValue) {
        TypedValue tv = new TypedValue();
        // An unresolved ?attr reference arrives as TYPE_ATTRIBUTE, with the referenced attribute
        // id in tv.data. Any other value type, or an absent value, is read directly from attrs.
        if (attrs.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
            // Risolve l'attributo nel tema
            TypedArray ta = context.getTheme().obtainStyledAttributes(
                new int[]{tv.data}
            );
            // defValue also applies when the current theme does not define the referenced
            // attribute.
            int result = ta.getDimensionPixelSize(0, defValue);
            // The theme-obtained array is recycled only after the pixel size has been read out of
            // it.
            ta.recycle();
            return result;
        }
        return attrs.getDimensionPixelSize(index, defValue);
    }

    /**
     * Carica Drawable con supporto AppCompatResources e fallback.
     */
    public static Drawable loadDrawable(Context context,
                                        TypedArray attrs,
                                        int index) {
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                // A null drawable from the loader is not returned. The TypedArray is asked
                // instead.
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return attrs.getDrawable(index);
    }

    /**
     * Risolve indice attributo con fallback.
     */
    static int resolveIndex(TypedArray attrs, int attr, int defValue) {
        // Returns the attribute index itself when it has a value, so the caller can read with it
        // directly. defValue is passed back unchanged and is never checked for a value.
        if (attrs.hasValue(attr)) {
            return attr;
        }
        return defValue;
    }

    /**
     * Carica TextAppearance dalla risorsa indicata dall'attributo.
     */
    public static TextAppearance loadTextAppearance(Context context,
                                                     TypedArray attrs,
                                                     int index) {
        // Returns null when the attribute is absent or holds no resource id, so callers must
        // handle null.
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    /**
     * Verifica se fontScale grande (>= 1.3).
     */
    public static boolean isLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // Both thresholds are inclusive. A scale of 2.0 makes both this method and
        // isExtraLargeFontScale return true.
        return fontScale >= 1.3f;
    }

    /**
     * Verifica se fontScale molto grande (>= 2.0).
     */
    public static boolean isExtraLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        return fontScale >= 2.0f;
    }
}
