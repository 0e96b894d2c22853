/*
 * The app's start, as Android makes it: SafetyApplication, then MainActivity. A fresh install has
 * no licence, so the licence gate opens with the device ID. The screen it opens on is written as a
 * PNG to the path in the system property start.png (README: the start command).
 */
package com.example.safetyapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallOpensLicenceGateShowingDeviceId() {
        val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
        val deviceId = app.preferences.state.value.deviceId
        compose.waitForIdle()
        compose.onNodeWithText(deviceId, substring = true).assertExists()

        val decorView = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/start-screen.png"))
        png.absoluteFile.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
