/*
 * Declares no fields or methods, so it holds no state or behavior.
 */
package com.zalletia.belnenex;

public final class Utils {
}
