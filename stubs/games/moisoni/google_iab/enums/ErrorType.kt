// Stand-in for the google-inapp-billing library (games.moisoni.google_iab), written from BuyActivity's calls;
// there is no billing store here.
package games.moisoni.google_iab.enums

enum class ErrorType {
    CLIENT_NOT_READY,
    CLIENT_DISCONNECTED,
    SKU_NOT_EXIST,
    CONSUME_ERROR,
    CONSUME_WARNING,
    ACKNOWLEDGE_ERROR,
    ACKNOWLEDGE_WARNING,
    FETCH_PURCHASED_PRODUCTS_ERROR,
    BILLING_ERROR,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED
}
