/*
 * Empty marker event that carries no data; being posted is its whole message.
 */
package app.event;

public class SplashEvent {
}
