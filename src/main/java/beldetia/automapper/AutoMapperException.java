/*
 * Checked exception that mapAndCollect throws, wrapping any internal failure, and that mapReaction
 * catches to report an unsuccessful mapping.
 */
package beldetia.automapper;

class AutoMapperException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AutoMapperException()
    {
        super();
    }

    public AutoMapperException(final String message)
    {
        super(message);
    }

    public AutoMapperException(final Throwable cause)
    {
        super(cause);
    }

    public AutoMapperException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
