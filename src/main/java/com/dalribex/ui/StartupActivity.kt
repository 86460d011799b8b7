/*
 * Decides on launch whether this screen should continue, then looks up the device's advertising id
 * on a background thread and opens MainActivity once that lookup has ended. The two coroutines
 * started in onCreate share a one-count latch: the lookup counts it down whether it succeeds or
 * fails, and the coroutine that opens MainActivity blocks on it first.
 */
package com.dalribex.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import id.StartupGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.ErrorLogger
import pc.BaseApplication
import core.LoginSessionHelper
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext

class StartupActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Each launch starts on the main thread, and the blocking work is moved to the IO dispatcher
     * inside.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    // Released once the advertising id request has finished, successfully or not
    private val latch: CountDownLatch by lazy { CountDownLatch(1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launcher MAIN intent with flags set, arriving when this activity is not the task root,
        // means the app's task already exists, so this copy closes instead of starting the app
        // again.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action == Intent.ACTION_MAIN
            && intent.flags != 0
        ) {
            finish()
            return
        }

        // When the guard returns false, the activity stays open without requesting the id or
        // opening the main screen.
        if (!StartupGuard.canContinue(this@StartupActivity))
            return

        requestGoogleAdvertisingId()
        startMainActivity()

    }

    private fun startMainActivity() = launch {
        withContext(Dispatchers.IO) {
            try {
                // This blocks an IO thread, not the main thread, until requestGoogleAdvertisingId
                // counts the latch down.
                latch.await()
            } catch (e: InterruptedException) {
                ErrorLogger.log(e)
            } finally {
                // This is in finally, so MainActivity opens even if the wait is interrupted.
                startActivity(Intent(this@StartupActivity, MainActivity::class.java))
            }
        }

    }

    private fun requestGoogleAdvertisingId() = launch {
        withContext(Dispatchers.IO) {
            try {
                // The lookup blocks, so it runs on IO, and any failure is only logged.
                loadSettingsManager(this@StartupActivity).setAdvertisingId(
                    AdvertisingIdClient.getAdvertisingIdInfo(
                        this@StartupActivity.applicationContext
                    ).id
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            } finally {
                // This is in finally, so the waiting coroutine is always released, even when the
                // lookup throws.
                latch.countDown()
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Both animation resources set to 0 turn off the transition animation when leaving this
        // screen.
        overridePendingTransition(0, 0)
    }

    companion object

    private fun loadSettingsManager(context: Context): LoginSessionHelper =
        (context.applicationContext as BaseApplication).appComponent.settingsManager
}
