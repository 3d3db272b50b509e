/*
 * Holds resource IDs for two layouts, each in a static int field.
 */
package com.quanevan.henna;

public abstract class R$layout {
    public static int activity_notification_settings = 2131427357;
    public static int activity_main = 2131427356;
}
