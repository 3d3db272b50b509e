/*
 * The cloud data action: both Firestore collections reach the page as one object, and a failed
 * read still answers it.
 */
package com.quanevan.henna

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudDataTest {
    /**
     * The activity goes through setup, so onCreate has run before the bridge call. bridgeCall
     * idles the main looper so the queued fetchCloudData runs, and lastAnswer fails unless the
     * page's last call was onCloudData.
     */
    private fun fetch(): JSONObject {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bridgeCall("fetchCloudData")
        return JSONObject(activity.lastAnswer("onCloudData"))
    }

    @Test
    fun bothCollectionsReachThePageAsOneObject() {
        val data = File.createTempFile("firestore", ".json")
        // Each collection maps document keys to fields. The test expects every document as an
        // object with its key added as "id", unless it has its own id, as r2 keeps "own", and in
        // file order.
        data.writeText("""{"appReviews": {"r1": {"stars": 5, "text": "نقش جميل"}, "r2": {"id": "own", "stars": 4}},
            "reelComments": {"c1": {"text": "a"}, "c2": {"text": "b"}, "c3": {"text": "c"}}}""")
        System.setProperty("firestore.data", data.path)
        val result = fetch()
        val reviews = result.getJSONArray("appReviews")
        assertEquals("""{"id":"r1","stars":5,"text":"نقش جميل"}""", reviews.getJSONObject(0).toString())
        assertEquals("own", reviews.getJSONObject(1).getString("id"))
        assertEquals(listOf("c1", "c2", "c3"), (0..2).map { result.getJSONArray("reelComments").getJSONObject(it).getString("id") })
    }

    @Test
    fun failedReadsStillCountDownToAnAnswer() {
        System.setProperty("firestore.data", "/nonexistent/firestore.json")
        // With no file at that path both reads fail. Each failure listener counts pending down, 2
        // to 1 to 0, and the second one sends the still empty result as "{}".
        assertEquals("{}", fetch().toString())
    }
}
