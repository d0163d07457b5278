/*
 * Keeps one CcidSession, fixed at construction, for subclasses and package code.
 */
package brisato.ccid;

public class ReaderHolder
{

    protected ReaderHolder(CcidSession reader)
    {
        this.reader = reader;
    }

    final CcidSession reader;
}
