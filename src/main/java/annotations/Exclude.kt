package annotations

/**
 * Marks a field that Gson (GsonHelper) leaves out of JSON in both directions.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
