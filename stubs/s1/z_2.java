// Stand-in for Firebase's remote message (obfuscated name): only the base of app.messaging.PushMessage.
package s1;

public class z_2 {
}
