/*
 * Robolectric tests drive BuyActivity by tapping its views, then check the radio buttons, the pay
 * button label, toasts, the on-screen log and Logcat. Billing callbacks are posted to the main
 * looper, so start and tap idle that looper before any assertion. The rows, radios and labels
 * lists line up by index: position i is one period's row, radio button and pay label. The
 * companion flag BillingConnector.takesPayment is set by the purchase test and cleared after every
 * test, so each other test gets the BILLING_UNAVAILABLE answer.
 */
package com.belvetec.ang.ui

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.vpn11.R
import games.moisoni.google_iab.BillingConnector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BuyActivityTest {
    /**
     * setup() runs create, start and resume; idling afterwards delivers the callbacks that
     * connect() posted.
     */
    private fun start(): BuyActivity =
        Robolectric.buildActivity(BuyActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val rows = listOf(R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3)
    private val radios = listOf(R.id.radioButton1, R.id.radioButton2, R.id.radioButton3)
    private val labels = listOf(R.string.btn_pay, R.string.btn_pay2, R.string.btn_pay3)

    private fun BuyActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun BuyActivity.assertChosen(index: Int) {
        // Exactly the radio at index is checked, and the pay button shows the label at the same
        // index.
        radios.forEachIndexed { i, id -> assertEquals(i == index, findViewById<RadioButton>(id).isChecked) }
        assertEquals(getString(labels[index]), findViewById<Button>(R.id.btn_pay).text.toString())
    }

    /** One log entry as BuyActivity writes it: the time, the message, a blank line. */
    private fun BuyActivity.logIsOnly(message: Int) {
        val log = findViewById<TextView>(R.id.buyLog).text.toString()
        // The whole log must match, so a second entry fails; for example "12:04:09.381\n" followed
        // by the escaped message and "\n\n".
        assertTrue(log, log.matches(Regex("\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\n${Regex.escape(getString(message))}\n\n")))
    }

    @After
    fun takeNoPayment() {
        // The flag is static and outlives a test, so it is cleared here even when an assertion
        // fails.
        BillingConnector.takesPayment = false
    }

    @Test
    fun upArrowClosesTheScreen() {
        val activity = start()
        val actionBar = activity.supportActionBar!!
        assertTrue(actionBar.isShowing)
        assertTrue(actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Clicking android.R.id.home is the Up arrow, which BaseActivity answers with finish().
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensWithThreePeriodsAndNoneChosen() {
        val activity = start()
        rows.forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
        radios.forEach { assertEquals(false, activity.findViewById<RadioButton>(it).isChecked) }
        assertEquals(activity.getString(R.string.btn_pay), activity.findViewById<Button>(R.id.btn_pay).text.toString())
    }

    @Test
    fun radioAndRowTapsChooseExactlyOnePeriod() {
        val activity = start()
        // A second tap on a checked radio must leave the choice unchanged.
        for (i in 2 downTo 0) {
            activity.tap(radios[i])
            activity.assertChosen(i)
            activity.tap(radios[i])
            activity.assertChosen(i)
        }
        for (i in 2 downTo 0) {
            activity.tap(rows[i])
            activity.assertChosen(i)
        }
    }

    @Test
    fun payShowsTheStoreErrorOnlyWithAPeriodChosen() {
        val activity = start()
        // With no period chosen, pay shows no toast.
        activity.tap(R.id.btn_pay)
        assertNull(ShadowToast.getLatestToast())
        activity.tap(R.id.radioButton1)
        activity.tap(R.id.btn_pay)
        val toast = ShadowToast.getTextOfLatestToast()
        // The response code and message are matched loosely, so only the error type is pinned.
        assertTrue(toast, toast.matches(Regex("Error type: BILLING_UNAVAILABLE Response code: \\d+ Message: .+")))
    }

    @Test
    fun paidPurchaseIsLoggedAndShownAsOwnedOnNextStart() {
        // Set before start so subscribe records the purchase in preferences.
        BillingConnector.takesPayment = true
        val activity = start()
        activity.tap(R.id.radioButton2)
        activity.tap(R.id.btn_pay)
        activity.logIsOnly(R.string.quarterly_successfully)

        // A new activity learns of the quarterly purchase only through the owned purchases that
        // connect() reads back.
        val next = start()
        next.logIsOnly(R.string.quarterly_subscription)
        next.tap(R.id.radioButton3)
        next.tap(R.id.btn_pay)
        next.logIsOnly(R.string.yearly_successfully)
    }

    @Test
    fun monthlyProductIsFetchedAndLoggedAtStart() {
        start()
        assertTrue(ShadowLog.getLogsForTag("BillingConnector").any { it.msg == "Product fetched: subscription" })
    }
}
