// Stand-in for the google-inapp-billing library (games.moisoni.google_iab), written from BuyActivity's calls;
// there is no billing store here.
package games.moisoni.google_iab.models

class SkuInfo(val sku: String, val price: String)
