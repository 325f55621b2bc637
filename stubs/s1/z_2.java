// Stand-in for Firebase's remote message (obfuscated name), as JobTask kind 15 passes it on.
package s1;

public class z_2 {
}
