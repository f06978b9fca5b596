/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package exception;

/** An option value the chooser does not support. */
public class InvalidParamException extends RuntimeException {
    public InvalidParamException(String message) {
        super(message);
    }
}
