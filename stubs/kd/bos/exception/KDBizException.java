// Stand-in for the host platform's class: a business error; thrown inside an operation it stops it.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
