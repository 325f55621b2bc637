// Stand-in for the type of FirebaseMessaging's shared token value (invented name), read by DispatchRunnable kind 6.
package messages;

public class Token {
}
