// Stand-in for a plugin's reply callback (obfuscated name): success and error, as JobTask kinds 13 and 21 call them.
package W0;

public interface i_2 {
    void b(Object value);

    void a(Exception error);
}
