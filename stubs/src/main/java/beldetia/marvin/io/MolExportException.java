/*
 * Stand-in for the outside structure library, written from its callers: a molecule cannot be
 * written in the format chosen.
 */
package beldetia.marvin.io;

public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
