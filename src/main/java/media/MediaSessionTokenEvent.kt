package media

import android.support.v4.media.session.MediaSessionCompat

/** Posted when the media session token of the music service is known. */
class MediaSessionTokenEvent(val token: MediaSessionCompat.Token?)
