/*
 * An event with no data, marking that a login has completed.
 */
package events

class LoginSuccessEvent
