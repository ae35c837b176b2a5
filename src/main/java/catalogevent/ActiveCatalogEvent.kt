package catalogevent

/** The catalog now active in the player, passed on to the web page. */
class ActiveCatalogEvent(val catalogId: String?)
