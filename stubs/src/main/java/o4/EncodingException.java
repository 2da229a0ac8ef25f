// Stand-in for firebase-encoders' EncodingException (not served): a value could not be encoded.
package o4;

public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
