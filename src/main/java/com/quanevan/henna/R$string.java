/*
 * Holds one string resource ID, store_full_name, as a non-final static int.
 */
package com.quanevan.henna;

public abstract class R$string {
    public static int store_full_name = 2131755210;
}
