package r6

/** One request parameter (query/form field or "{key}" path placeholder). */
data class KeyValuePair<K, V>(val key: K, val value: V)
