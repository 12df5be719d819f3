/*
 * Holds an HTTP reply's status code, content type and text body.
 */
package sg.elvinix.counter.edge

internal data class HttpResponse(
    val status: Int,
    val contentType: String,
    val body: String,
)
