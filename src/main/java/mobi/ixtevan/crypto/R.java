package mobi.ixtevan.crypto;

public final class R
{
    private R() {}
}
