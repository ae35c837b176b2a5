/*
 * An event type with no fields; its class alone is the signal.
 */
package userevent

class UserInfoUpdatedEvent
