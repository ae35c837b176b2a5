package event

/** The login session expired; the home screen opens login. */
class SessionOverdueEvent
