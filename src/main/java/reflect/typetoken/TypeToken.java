/*
 * Captures a full generic type at runtime with the help of Gson's internal type utilities. An
 * anonymous subclass with a type argument lets the protected constructor read that argument from
 * the generic superclass, while of and fromType wrap a Type that is already known. Each
 * constructor canonicalizes the type, stores its raw class and caches its hash code. equals
 * compares the canonical types, so tokens built by either route can match.
 */
package reflect.typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Class<? super T> rawType;
    final Type type;
    final int hash;

    protected TypeToken() {
        this.type = resolveSuperclassType(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    TypeToken(Type type) {
        // checkNotNull rejects a null type before it is canonicalized.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static <T> TypeToken<T> of(Class<T> type) {
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    // Takes the type argument from the generic superclass of an anonymous subclass.
    static Type resolveSuperclassType(Class<?> clazz) {
        Type superType = clazz.getGenericSuperclass();
        if (superType instanceof Class) {
            // A subclass written without a type argument has a plain Class as its superclass, so
            // there is no argument to read.
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType ptype = (ParameterizedType) superType;
        // Only the first type argument is used.
        Type idType = ptype.getActualTypeArguments()[0];
        return $Gson$Types.canonicalize(idType);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken<?>
               && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
