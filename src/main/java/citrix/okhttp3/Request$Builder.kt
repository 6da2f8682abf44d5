package citrix.okhttp3

/**
 * The name under which Kotlin callers import the builder's counterpart: a nested class and a
 * top-level class named Request$Builder would be one class file, so this is an alias of
 * [Request.Builder].
 */
typealias `Request$Builder` = Request.Builder
