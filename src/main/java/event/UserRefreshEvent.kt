package event

/** The user data changed; pages showing it reload. */
class UserRefreshEvent
