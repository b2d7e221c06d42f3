/*
 * Holds two strings, first and second, set once in the constructor; its run() does nothing.
 */
package renvania.musicplayer;

class StringPair implements Runnable {



    String first;
    String second;
    public StringPair(String firstValue,String secondValue)
    {
        first = firstValue;
        second = secondValue;
    }

    @Override
    public void run() {

    }
}
