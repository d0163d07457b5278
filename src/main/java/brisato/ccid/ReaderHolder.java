package brisato.ccid;

public class ReaderHolder
{

    protected ReaderHolder(Reader reader)
    {
        this.reader = reader;
    }

    final Reader reader;
}
