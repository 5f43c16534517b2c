// Stand-in for the google-inapp-billing library (games.moisoni.google_iab), written from BuyActivity's calls;
// there is no billing store here.
package games.moisoni.google_iab

import games.moisoni.google_iab.enums.SkuType
import games.moisoni.google_iab.models.BillingResponse
import games.moisoni.google_iab.models.PurchaseInfo
import games.moisoni.google_iab.models.SkuInfo

interface BillingEventListener {
    fun onProductsFetched(skuDetails: List<SkuInfo>)
    fun onPurchasedProductsFetched(skuType: SkuType, purchases: List<PurchaseInfo>)
    fun onProductsPurchased(purchases: List<PurchaseInfo>)
    fun onPurchaseAcknowledged(purchase: PurchaseInfo)
    fun onPurchaseConsumed(purchase: PurchaseInfo)
    fun onBillingError(billingConnector: BillingConnector, response: BillingResponse)
}
