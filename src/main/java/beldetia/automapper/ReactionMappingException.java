/*
 * Checked exception for mapping failures; initMapping throws it when a map number repeats within
 * one side.
 */
package beldetia.automapper;

class ReactionMappingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReactionMappingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReactionMappingException(String message) {
        super(message);
    }
}
