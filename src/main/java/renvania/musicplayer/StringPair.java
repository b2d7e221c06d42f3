package renvania.musicplayer;

/**
 * Holds two strings; run does nothing, so running it has no effect.
 */
class StringPair implements Runnable {



    String first;
    String second;
    public StringPair(String arg1,String arg2)
    {
        first = arg1;
        second = arg2;
    }

    @Override
    public void run() {

    }
}
