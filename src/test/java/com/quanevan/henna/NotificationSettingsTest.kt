/*
 * The notification settings screen: saving gated values and topics, the permission status and
 * request, and the store's notification list from the server stand-in.
 */
package com.quanevan.henna

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server lists the store's notifications from this file; the last test rewrites it between
     * loads.
     */
    private val notifications = File.createTempFile("notifications", ".json").apply { writeText("[]") }
    /**
     * Each test gets its own file and server, and stopServer stops the server after the test.
     */
    private val server = StoreServer(notifications).start()
    private val prefs = app.getSharedPreferences("quanevan_prefs", Context.MODE_PRIVATE)

    @After
    fun stopServer() = server.stop()

    private fun open() = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()

    private fun NotificationSettingsActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * A key never saved reads as true, so an unsaved toggle counts as on.
     */
    private fun saved() = listOf("notif_master", "notif_orders", "notif_new", "notif_offers").map { prefs.getBoolean(it, true) }

    @Test
    fun savingStoresGatedValuesAndSubscribesTheirTopics() {
        val screen = open()
        val switches = listOf(R.id.switchMaster, R.id.switchOrders, R.id.switchNewDesigns, R.id.switchOffers)
        // With nothing saved every switch starts checked.
        assertTrue(switches.all { screen.findViewById<Switch>(it).isChecked })
        screen.click(R.id.toggleSettingsBtn)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.settingsPanel).visibility)
        screen.click(R.id.switchOrders)
        screen.click(R.id.saveNotifBtn)
        // Saving stores orders off and leaves the others on.
        assertEquals(listOf(true, false, true, true), saved())
        // Only the topics of switches left on are subscribed, and the orders topic is dropped.
        assertEquals(setOf("quanevan_new", "quanevan_offers"), FirebaseMessaging.getInstance().topics)
        assertEquals("تم حفظ إعدادات الإشعارات بنجاح", ShadowToast.getTextOfLatestToast())
        // A save shows the success toast and closes the settings panel again.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.settingsPanel).visibility)

        // Master off keeps the children's checks but stores them all off.
        screen.click(R.id.switchMaster)
        // The master switch gates its children: turned off, they are disabled but keep their
        // checks.
        assertFalse(screen.findViewById<Switch>(R.id.switchNewDesigns).isEnabled)
        screen.click(R.id.saveNotifBtn)
        // Saving with master off stores every toggle off, whatever the children show, and
        // unsubscribes every topic.
        assertEquals(listOf(false, false, false, false), saved())
        assertEquals(emptySet<String>(), FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun deniedPermissionShowsRedAndTurnsTheMasterOff() {
        // The permission is not granted here, and master is stored off, so the next click turns it
        // on and asks for the permission.
        prefs.edit().putBoolean("notif_master", false).commit()
        val screen = open()
        // Without the notification permission the status text is shown in red.
        assertEquals(Color.parseColor("#B91C1C"), screen.findViewById<TextView>(R.id.permStatusText).currentTextColor)
        screen.click(R.id.switchMaster)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // A denied request turns the master switch back off and stores it off.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(screen.findViewById<Switch>(R.id.switchMaster).isChecked)
        assertFalse(prefs.getBoolean("notif_master", true))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = open()
        // Once the permission is granted, a newly opened screen shows the status in green.
        assertEquals(Color.parseColor("#16803C"), granted.findViewById<TextView>(R.id.permStatusText).currentTextColor)
    }

    @Test
    fun storeNotificationsAreListedNewestFirstThenEmptyThenUnreachable() {
        // Three entries, one of them not an object. The label is expected to count all three, but
        // only the two objects become rows, and the entry with no created_at comes first.
        notifications.writeText("""[{"title": "أول", "body": "b", "created_at": 1700000000000}, "not an object", {"title": "الأحدث"}]""")
        val screen = open()
        val label = screen.findViewById<TextView>(R.id.notifStatusLabel)
        val list = screen.findViewById<LinearLayout>(R.id.notifListContainer)
        // The list loads off the main thread, so the test waits for the label's header text.
        waitFor { label.text.startsWith("آخر") }
        assertEquals("آخر إشعارات المتجر (3)", label.text)
        assertEquals(2, list.childCount)
        assertEquals("الأحدث", ((list.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text)
        // The row with a title, a body and a created_at holds three views.
        assertEquals(3, (list.getChildAt(1) as LinearLayout).childCount)

        notifications.writeText("[]")
        screen.click(R.id.refreshNotifsBtn)
        // An empty list shows the empty message and removes the earlier rows.
        waitFor { label.text == "لا توجد إشعارات من المتجر حالياً" }
        assertEquals(0, list.childCount)

        // With the server stopped the load fails, and the label asks for a refresh.
        server.stop()
        screen.click(R.id.refreshNotifsBtn)
        waitFor { label.text == "تعذّر تحميل إشعارات المتجر — اضغط تحديث" }
    }
}
