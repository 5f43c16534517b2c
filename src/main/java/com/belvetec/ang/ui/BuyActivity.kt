/*
 * Lets the user choose a monthly, quarterly or yearly subscription and starts the purchase through
 * BillingConnector. onCreate binds the views and calls setupBilling. It then wires click handlers
 * that keep at most one plan checked and set the pay button label. setupBilling builds and
 * connects the connector for the three subscription ids and registers a listener. That listener
 * logs billing events, collects fetched products and new purchases into lists, and shows a
 * timestamped status line in buyLog through appendLog. onDestroy releases the connector, which
 * therefore must have been created in onCreate.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.vpn11.R
import games.moisoni.google_iab.BillingConnector
import games.moisoni.google_iab.BillingEventListener
import games.moisoni.google_iab.enums.ErrorType
import games.moisoni.google_iab.enums.SkuType
import games.moisoni.google_iab.models.BillingResponse
import games.moisoni.google_iab.models.PurchaseInfo
import games.moisoni.google_iab.models.SkuInfo
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BuyActivity : BaseActivity() {
    /**
     * Holds only the latest entry, because appendLog empties it before each append.
     */
    private val logBuffer = StringBuffer()
    /**
     * Assigned in setupBilling and used by the pay handler and onDestroy, so any use before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    private lateinit var billingConnector: BillingConnector
    private lateinit var buyLog: TextView
    private lateinit var monthlyRadio: RadioButton
    private lateinit var quarterlyRadio: RadioButton
    private lateinit var yearlyRadio: RadioButton
    private lateinit var payButton: Button
    private lateinit var monthlyLayout: LinearLayout
    private lateinit var quarterlyLayout: LinearLayout
    private lateinit var yearlyLayout: LinearLayout
    /**
     * Filled by onProductsPurchased with every purchase it receives, matched or not; nothing here
     * reads or removes entries.
     */
    private val purchaseInfos = mutableListOf<PurchaseInfo>()
    /**
     * Filled by onProductsFetched with each fetched SkuInfo; nothing here clears it, so a repeated
     * fetch appends the same products again.
     */
    private val skuInfos = mutableListOf<SkuInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_googlepay)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Инициализация UI элементов
        monthlyRadio = findViewById(R.id.radioButton1)
        quarterlyRadio = findViewById(R.id.radioButton2)
        yearlyRadio = findViewById(R.id.radioButton3)
        payButton = findViewById(R.id.btn_pay)
        buyLog = findViewById(R.id.buyLog)
        monthlyLayout = findViewById(R.id.linearLayout1)
        quarterlyLayout = findViewById(R.id.linearLayout2)
        yearlyLayout = findViewById(R.id.linearLayout3)

        // Инициализация BillingConnector
        setupBilling()

        // Обработчики событий с помощью apply
        payButton.setOnClickListener {
            if (monthlyRadio.isChecked) {
                billingConnector.subscribe(this, "subscription")
            }
            if (quarterlyRadio.isChecked) {
                billingConnector.subscribe(this, "subscription_quarterly")
            }
            if (yearlyRadio.isChecked) {
                billingConnector.subscribe(this, "subscription_yearly")
            }
        }

        // The three radios are unchecked by hand in each handler. The clicked radio turns itself
        // on by its default toggle, and the label is chosen per plan: btn_pay for monthly,
        // btn_pay2 for quarterly, btn_pay3 for yearly.
        monthlyRadio.apply {
            setOnClickListener {
                quarterlyRadio.isChecked = false
                yearlyRadio.isChecked = false
                payButton.text = getString(R.string.btn_pay)
            }
        }

        quarterlyRadio.apply {
            setOnClickListener {
                monthlyRadio.isChecked = false
                yearlyRadio.isChecked = false
                payButton.text = getString(R.string.btn_pay2)
            }
        }

        yearlyRadio.apply {
            setOnClickListener {
                monthlyRadio.isChecked = false
                quarterlyRadio.isChecked = false
                payButton.text = getString(R.string.btn_pay3)
            }
        }

        // Tapping a row does not toggle its radio, so each row handler sets all three checked
        // states explicitly, then sets the matching label.
        monthlyLayout.apply {
            setOnClickListener {
                monthlyRadio.isChecked = true
                quarterlyRadio.isChecked = false
                yearlyRadio.isChecked = false
                payButton.text = getString(R.string.btn_pay)
            }
        }

        quarterlyLayout.apply {
            setOnClickListener {
                monthlyRadio.isChecked = false
                quarterlyRadio.isChecked = true
                yearlyRadio.isChecked = false
                payButton.text = getString(R.string.btn_pay2)
            }
        }

        yearlyLayout.apply {
            setOnClickListener {
                monthlyRadio.isChecked = false
                quarterlyRadio.isChecked = false
                yearlyRadio.isChecked = true
                payButton.text = getString(R.string.btn_pay3)
            }
        }
    }

    private fun setupBilling() {
        // These subscription ids are the same strings used by the pay handler and the callbacks
        // below. autoAcknowledge and autoConsume leave acknowledging and consuming to the library,
        // and connect starts the billing connection whose events reach the listener set next.
        billingConnector = BillingConnector(
            this,
            "YOUR_BASE64_LICENSE_KEY"
        )
            .setSubscriptionIds(arrayListOf("subscription", "subscription_quarterly", "subscription_yearly"))
            .autoAcknowledge()
            .autoConsume()
            .enableLogging()
            .connect()

        billingConnector.setBillingEventListener(object : BillingEventListener {
            // Every fetched SkuInfo is stored. Only the monthly id, matched ignoring case, has its
            // sku and price logged.
            override fun onProductsFetched(skuDetails: List<SkuInfo>) {
                for (skuDetail in skuDetails) {
                    val sku = skuDetail.sku
                    val price = skuDetail.price
                    when {
                        sku.equals("subscription", ignoreCase = true) -> {
                            Log.d("BillingConnector", "Product fetched: $sku")
                            Log.d("BillingConnector", "Product price: $price")
                        }
                    }
                    skuInfos.add(skuDetail)
                }
            }

            // The skuType check only logs for types other than INAPP and SUBS. Each purchase is
            // then matched case-sensitively on its sku, and unknown ids are skipped. Because
            // appendLog replaces the text, if both a monthly and a yearly purchase arrive in that
            // order, buyLog ends up showing only the yearly message.
            override fun onPurchasedProductsFetched(skuType: SkuType, purchases: List<PurchaseInfo>) {
                when (skuType) {
                    SkuType.INAPP -> {
                    }
                    SkuType.SUBS -> {
                    }
                    else -> {
                        Log.d("BillingConnector", "None of the above SkuType match")
                    }
                }
                for (purchase in purchases) {
                    when (purchase.sku) {
                        "subscription" -> {
                            Log.d("BillingConnector", "Purchased product fetched: $purchase")
                            appendLog(getString(R.string.monthly_subscription))
                        }
                        "subscription_quarterly" -> {
                            Log.d("BillingConnector", "Purchased product fetched: $purchase")
                            appendLog(getString(R.string.quarterly_subscription))
                        }
                        "subscription_yearly" -> {
                            Log.d("BillingConnector", "Purchased product fetched: $purchase")
                            appendLog(getString(R.string.yearly_subscription))
                        }
                    }
                }
            }

            // Matching here ignores case. A matched sku logs its purchase token and shows the
            // plan's success text, and every purchase is then added to purchaseInfos whether it
            // matched or not.
            override fun onProductsPurchased(purchases: List<PurchaseInfo>) {
                for (purchase in purchases) {
                    val sku = purchase.sku
                    val purchaseToken = purchase.purchaseToken
                    when {
                        sku.equals("subscription", ignoreCase = true) -> {
                            Log.d("BillingConnector", "Product purchased: $sku")
                            Log.d("BillingConnector", "Purchase token: $purchaseToken")
                            appendLog(getString(R.string.monthly_successfully))
                        }
                        sku.equals("subscription_quarterly", ignoreCase = true) -> {
                            Log.d("BillingConnector", "Product purchased: $sku")
                            Log.d("BillingConnector", "Purchase token: $purchaseToken")
                            appendLog(getString(R.string.quarterly_successfully))
                        }
                        sku.equals("subscription_yearly", ignoreCase = true) -> {
                            Log.d("BillingConnector", "Product purchased: $sku")
                            Log.d("BillingConnector", "Purchase token: $purchaseToken")
                            appendLog(getString(R.string.yearly_successfully))
                        }
                    }
                    purchaseInfos.add(purchase)
                }
            }

            // Only the two listed ids produce a log line; any other acknowledged sku passes
            // without output.
            override fun onPurchaseAcknowledged(purchase: PurchaseInfo) {
                when (purchase.sku) {
                    "non_consumable_id2" -> {
                        Log.d("BillingConnector", "Acknowledged: ${purchase.sku}")
                    }
                    "subscription" -> {
                        Log.d("BillingConnector", "Acknowledged: ${purchase.sku}")
                    }
                }
            }

            // Only the one listed id is logged and shown in a toast; other consumed skus pass
            // silently.
            override fun onPurchaseConsumed(purchase: PurchaseInfo) {
                when (purchase.sku) {
                    "consumable_id1" -> {
                        Log.d("BillingConnector", "Consumed: ${purchase.sku}")
                        Toast.makeText(this@BuyActivity, "Consumed: ${purchase.sku}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Whatever the error type, the Log call and Toast after the when report the type,
            // response code and debug message. The when adds its own log line only for a type
            // outside the listed ones.
            override fun onBillingError(billingConnector: BillingConnector, response: BillingResponse) {
                when (response.errorType) {
                    ErrorType.CLIENT_NOT_READY -> {
                    }
                    ErrorType.CLIENT_DISCONNECTED -> {
                    }
                    ErrorType.SKU_NOT_EXIST -> {
                    }
                    ErrorType.CONSUME_ERROR -> {
                    }
                    ErrorType.CONSUME_WARNING -> {
                    }
                    ErrorType.ACKNOWLEDGE_ERROR -> {
                    }
                    ErrorType.ACKNOWLEDGE_WARNING -> {
                    }
                    ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR -> {
                    }
                    ErrorType.BILLING_ERROR -> {
                    }
                    ErrorType.USER_CANCELED -> {
                    }
                    ErrorType.SERVICE_UNAVAILABLE -> {
                    }
                    ErrorType.BILLING_UNAVAILABLE -> {
                    }
                    ErrorType.ITEM_UNAVAILABLE -> {
                    }
                    ErrorType.DEVELOPER_ERROR -> {
                    }
                    ErrorType.ERROR -> {
                    }
                    ErrorType.ITEM_ALREADY_OWNED -> {
                    }
                    ErrorType.ITEM_NOT_OWNED -> {
                    }
                    else -> {
                        Log.d("BillingConnector", "None of the above ErrorType match")
                    }
                }
                Log.d("BillingConnector", "Error type: ${response.errorType} Response code: ${response.responseCode} Message: ${response.debugMessage}")
                Toast.makeText(this@BuyActivity, "Error type: ${response.errorType} Response code: ${response.responseCode} Message: ${response.debugMessage}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Replaces rather than accumulates the shown text. The entry is "timestamp\nmessage\n\n", so
     * message M at 14:03:07.125 makes buyLog show "14:03:07.125", then M, then a blank line.
     */
    private fun appendLog(message: String) {
        val logEntry = String.format(
            Locale.getDefault(),
            "%s\n%s\n\n",
            currentTimestamp(),
            message
        )
        // Clear previous message and append new one
        logBuffer.setLength(0)
        logBuffer.append(logEntry)
        buyLog.text = logBuffer.toString()
    }

    private fun currentTimestamp(): String {
        // The cast assumes DateFormat.getInstance returns a SimpleDateFormat; any other DateFormat
        // would throw ClassCastException. The pattern gives 24-hour time with milliseconds, and
        // the formatter is local to this call, so no instance is shared between calls.
        val dateFormat = DateFormat.getInstance() as SimpleDateFormat
        dateFormat.applyPattern("HH:mm:ss.SSS")
        return dateFormat.format(Date())
    }

    override fun onDestroy() {
        // Requires setupBilling to have run in onCreate; otherwise reading the lateinit
        // billingConnector throws here.
        super.onDestroy()
        billingConnector.release()
    }
}
