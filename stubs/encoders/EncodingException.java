// Stand-in for an encoder library's unchecked encoding failure.
package encoders;

public class EncodingException extends RuntimeException {
}
