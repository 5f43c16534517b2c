// Stand-in for the google-inapp-billing library (games.moisoni.google_iab), written from BuyActivity's calls;
// there is no billing store here.
package games.moisoni.google_iab.models

import games.moisoni.google_iab.enums.ErrorType

class BillingResponse(val errorType: ErrorType, val debugMessage: String, val responseCode: Int)
