/*
 * Holds one mipmap resource ID, ic_launcher, as a non-final static int.
 */
package com.quanevan.henna;

public abstract class R$mipmap {
    public static int ic_launcher = 2131558400;
}
