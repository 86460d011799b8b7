/*
 * Shows a banner for lost or restored internet connection, with a retry button. Each constructor
 * inflates the banner layout into this view and binds the retry button. On a click the button
 * checks connectivity: if connected, the banner turns to the established state and hides after one
 * second; if not, the button spins. showConnectionLost and showEstablishedThenHide both go through
 * updateState, which sets the colour, text and button visibility and reports the new status to the
 * callback. The callback must therefore be set before either show method is called.
 */
package com.dalribex.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import network.NetworkUtils
import com.betfair.sportsbook.R
import a.ViewClickBinder
import android.view.View
import android.widget.TextView

class CustomSnackbar : ConstraintLayout {

    /**
     * If updateState reads this before setConnectivityChangeCallback has run, it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connectivityChangeCallback: ConnectivityChangeCallback

    /**
     * These getters call findViewById on every access, so they only return a view after the layout
     * has been inflated.
     */
    private val buttonRetryConnection: View get() = findViewById(R.id.buttonRetryConnection)
    private val snackbarContainer: View get() = findViewById(R.id.snackbarContainer)
    private val textInternetConnection: TextView get() = findViewById(R.id.textInternetConnection)

    /**
     * This receives false when the lost state is applied and true when the established state is
     * applied.
     */
    interface ConnectivityChangeCallback {
        fun onConnectivityChanged(connectedStatus: Boolean)
    }

    /**
     * Passing true attaches the inflated layout as children of this view. The button binding must
     * come after that, because the getter looks the button up among those children.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.snackbar_lost_connection, this, true)
        // When there is still no connection, the banner stays in the lost state and the rotation
        // is the only feedback.
        ViewClickBinder.bind(this.buttonRetryConnection) {
            if (NetworkUtils.isConnected()) {
                showEstablishedThenHide()
            } else {
                buttonRetryConnection.startAnimation(
                    AnimationUtils.loadAnimation(
                        this@CustomSnackbar.context,
                        R.anim.clockwise_rotation
                    )
                )
            }
        }

    }

    /**
     * Same setup as the one-argument constructor, so any change has to be made in all three
     * constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.snackbar_lost_connection, this, true)
        ViewClickBinder.bind(this.buttonRetryConnection) {
            if (NetworkUtils.isConnected()) {
                showEstablishedThenHide()
            } else {
                buttonRetryConnection.startAnimation(
                    AnimationUtils.loadAnimation(
                        this@CustomSnackbar.context,
                        R.anim.clockwise_rotation
                    )
                )
            }

        }
    }

    /**
     * Same setup as the other constructors, used when a default style attribute is supplied.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(context).inflate(R.layout.snackbar_lost_connection, this, true)
        ViewClickBinder.bind(this.buttonRetryConnection) {
            if (NetworkUtils.isConnected()) {
                showEstablishedThenHide()
            } else {
                buttonRetryConnection.startAnimation(
                    AnimationUtils.loadAnimation(
                        this@CustomSnackbar.context,
                        R.anim.clockwise_rotation
                    )
                )
            }

        }
    }

    /**
     * Only the two constants below change anything; any other value leaves the banner as it is and
     * does not call the callback.
     */
    private fun updateState(newState: Int) {
        when (newState) {
            STATE_CONNECTION_LOST -> {
                snackbarContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_grey))
                connectivityChangeCallback.onConnectivityChanged(false)
                textInternetConnection.setText(R.string.internet_connection_lost_msg)
                buttonRetryConnection.visibility = VISIBLE
            }
            STATE_CONNECTION_ESTABLISHED -> {
                snackbarContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                connectivityChangeCallback.onConnectivityChanged(true)
                textInternetConnection.setText(R.string.internet_connection_established_msg)
                buttonRetryConnection.visibility = GONE
            }
            else -> {

            }//Do nothing
        }
    }

    companion object {
        /**
         * The two values only have to differ, because they are used only as the keys matched in
         * updateState.
         */
        private const val STATE_CONNECTION_LOST = 10
        private const val STATE_CONNECTION_ESTABLISHED = 20
    }

    fun showEstablishedThenHide() {
        updateState(STATE_CONNECTION_ESTABLISHED)
        // The green established state stays visible for 1000 ms. Then, on the UI thread, the
        // slide-down animation starts and the view is set to GONE.
        postDelayed({
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down))
            visibility = GONE
        }, 1000)
    }

    fun showConnectionLost() {
        // The state is applied before the view is shown, so the banner already has the lost text
        // and colour when it slides up.
        updateState(STATE_CONNECTION_LOST)
        visibility = VISIBLE
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up))
    }

    /**
     * Call this before either show method, because both of them invoke the callback.
     */
    fun setConnectivityChangeCallback(connectivityChangeCallback: ConnectivityChangeCallback) {
        this.connectivityChangeCallback = connectivityChangeCallback
    }
}
