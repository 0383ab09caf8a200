/*
 * One notification channel, whose name() serves as the channel id and is hashed into the
 * notification id.
 */
package notification;

public enum Channels {
    DEFAULT
}
