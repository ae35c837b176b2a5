package event

import android.net.Uri

/** The app was opened from a link. */
class DeepLinkEvent(val uri: Uri?)
