/*
 * Carries one queued download: its URL, target file name and Pictures flag.
 */
package app.ixmebex

data class PendingDownload(
	val url: String,
	val filename: String,
	val toPictures: Boolean,
)
