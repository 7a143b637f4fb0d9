/*
 * Checks that an anonymous TypeToken subclass captures its generic argument: its raw type, its
 * printed form, and equality that depends only on the type argument, including a match with
 * TypeToken.of for a plain class.
 */
package reflect.typetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.List;

public class TypeTokenTest {

    // the captured type and equality by type
    @Test
    public void capturesGenericTypeAndComparesByType() {
        TypeToken<List<String>> strings = new TypeToken<List<String>>() {
        };
        assertEquals(List.class, strings.getRawType());
        assertEquals("java.util.List<java.lang.String>", strings.toString());
        assertEquals(strings, new TypeToken<List<String>>() {
        });
        assertNotEquals(strings, new TypeToken<List<Integer>>() {
        });
        assertEquals(TypeToken.of(String.class), new TypeToken<String>() {
        });
    }
}
