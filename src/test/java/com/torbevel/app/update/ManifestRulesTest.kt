/*
 * Feeds AppUpdater.parseManifest raw manifest text and the installed version code; a null result
 * means no update is offered.
 */
package com.torbevel.app.update

import com.torbevel.app.core.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** parseManifest: only a newer version with an http(s) url is offered; optional fields fall back. */
@RunWith(RobolectricTestRunner::class)
class ManifestRulesTest {
    @Test
    fun notNewer_badUrl_orBrokenJson_offersNothing() {
        val ok = """{"versionCode":5,"url":"https://h/a.apk"}"""
        // Version 5 against installed 5 or 6 gives null, because only a strictly greater code
        // counts.
        assertNull(AppUpdater.parseManifest(ok, 5))
        assertNull(AppUpdater.parseManifest(ok, 6))
        assertNull(AppUpdater.parseManifest("""{"versionCode":5,"url":"ftp://h/a.apk"}""", 1))
        assertNull(AppUpdater.parseManifest("""{"versionCode":5}""", 1))
        // Without versionCode nothing is offered, even against installed version 0.
        assertNull(AppUpdater.parseManifest("""{"url":"https://h/a.apk"}""", 0))
        assertNull(AppUpdater.parseManifest("not json", 1))
    }

    @Test
    fun missingOptionalFields_fallBack() {
        // The url is trimmed, a blank sha256 and a zero size become null, and versionName falls
        // back to the code as text.
        val info = AppUpdater.parseManifest("""{"versionCode":7,"url":" http://h/a.apk ","sha256":" ","sizeBytes":0}""", 6)!!
        assertEquals("7", info.versionName)
        assertEquals("http://h/a.apk", info.url)
        assertNull(info.sha256)
        assertNull(info.sizeBytes)
        assertEquals("", info.notes)
    }
}
