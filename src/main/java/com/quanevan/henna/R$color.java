/*
 * Holds integer resource IDs for two color resources, one field per color.
 */
package com.quanevan.henna;

public abstract class R$color {
    public static int brand_burgundy = 2131034145;
    public static int brand_gold = 2131034148;
}
