package purchase

/** An in-app purchase of a product completed. */
class ProductBuyMessage(val productId: String?)
