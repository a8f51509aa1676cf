package com.milerio.commons.file;

/**
 * Checked exception for XML read and write failures; the two-argument form keeps the underlying
 * parser or IO exception as the cause.
 */
public class XMLFileException extends Exception
{

    /**
     * Creates a new exception.
     * 
     * @param message
     *            The exception message.
     */
    public XMLFileException(String message)
    {
        super(message);
    }

    /**
     * Creates a new exception.
     * 
     * @param message
     *            The exception message.
     * @param nested
     *            The nested exception
     */
    public XMLFileException(String message, Throwable nested)
    {
        super(message, nested);
    }
}
