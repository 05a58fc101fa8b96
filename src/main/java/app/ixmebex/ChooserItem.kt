package app.ixmebex

/** One entry of the upload picker: its label and which source it opens (0 files, 1 photo, 2 video, 3 audio). */
data class ChooserItem(val label: String, val id: Int)
