// Stand-in for the google-inapp-billing library (games.moisoni.google_iab), written from BuyActivity's calls;
// there is no billing store here.
package games.moisoni.google_iab

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import games.moisoni.google_iab.enums.ErrorType
import games.moisoni.google_iab.enums.SkuType
import games.moisoni.google_iab.models.BillingResponse
import games.moisoni.google_iab.models.PurchaseInfo
import games.moisoni.google_iab.models.SkuInfo
import java.util.UUID

/**
 * Answers unpaid: [subscribe] reports BILLING_UNAVAILABLE unless a test has set [takesPayment].
 * Purchases taken are kept in the app's preferences, id to token. Callbacks are posted to the main
 * looper and dropped after [release].
 */
class BillingConnector(context: Context, val key: String) {
    private val handler = Handler(Looper.getMainLooper())
    private val purchases = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE)
    private var subscriptionIds = listOf<String>()
    private var acknowledge = false
    private var listener: BillingEventListener? = null
    private var released = false

    fun setSubscriptionIds(ids: List<String>) = apply { subscriptionIds = ids }

    fun autoAcknowledge() = apply { acknowledge = true }

    /** Nothing to consume: the stand-in sells subscriptions only. */
    fun autoConsume() = this

    /**
     * Ignored in this stub, unlike the library, which then writes debug logs.
     */
    fun enableLogging() = this

    fun connect() = apply {
        val owned = purchases.all.map { PurchaseInfo(it.key, it.value as String) }
        post {
            onProductsFetched(subscriptionIds.map { SkuInfo(it, "") })
            onPurchasedProductsFetched(SkuType.SUBS, owned)
        }
    }

    fun setBillingEventListener(listener: BillingEventListener) {
        this.listener = listener
    }

    /**
     * Never opens a purchase flow here, unlike the library, which launches Google Play's.
     */
    fun subscribe(activity: Activity, skuId: String) {
        if (skuId !in subscriptionIds) {
            post { onBillingError(this@BillingConnector, BillingResponse(ErrorType.SKU_NOT_EXIST, "Unknown product: $skuId", 4)) }
        } else if (!takesPayment) {
            post { onBillingError(this@BillingConnector, BillingResponse(ErrorType.BILLING_UNAVAILABLE, "No billing store here", 3)) }
        } else {
            val purchase = PurchaseInfo(skuId, UUID.randomUUID().toString())
            purchases.edit().putString(skuId, purchase.purchaseToken).apply()
            post {
                onProductsPurchased(listOf(purchase))
                if (acknowledge) onPurchaseAcknowledged(purchase)
            }
        }
    }

    fun release() {
        released = true
    }

    private fun post(event: BillingEventListener.() -> Unit) {
        handler.post { if (!released) listener?.event() }
    }

    companion object {
        /** Set only by a test's own call: then [subscribe] takes payment. */
        var takesPayment = false
    }
}
