package types;

import com.google.gson.internal.$Gson$Preconditions;

/**
 * Argument checks for TypeToken, handed on to Gson's.
 */
public final class TypeKey {
    private TypeKey() {
    }

    public static <T> T checkType(T obj) {
        return $Gson$Preconditions.checkNotNull(obj);
    }
}
