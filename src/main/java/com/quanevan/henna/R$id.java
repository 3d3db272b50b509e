/*
 * Maps view names to integer resource IDs, one static field per view. The values are distinct, so
 * each name resolves to a single ID.
 */
package com.quanevan.henna;

public abstract class R$id {
    /**
     * These fields are not final, so their values are not compile-time constants and are read at
     * run time.
     */
    public static int swipeRefresh = 2131231122;
    public static int storeWebView = 2131231118;
    public static int splashOverlay = 2131231101;
    public static int splashLogo = 2131231100;
    public static int refreshNotifsBtn = 2131231053;
    public static int switchNewDesigns = 2131231124;
    public static int switchMaster = 2131231123;
    public static int permStatusText = 2131231043;
    public static int settingsPanel = 2131231086;
    public static int switchOrders = 2131231126;
    public static int switchOffers = 2131231125;
    public static int grantPermBtn = 2131230902;
    public static int saveNotifBtn = 2131231062;
    public static int notifListContainer = 2131231009;
    public static int toggleSettingsBtn = 2131231162;
    public static int notifStatusLabel = 2131231010;
}
