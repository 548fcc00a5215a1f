/*
 * One story script from a /juqing_N.dat file: its rows of shorts and the strings its dialogue
 * shows. run() reads the trigger rows at the top through scriptPos; drawHud then plays the action
 * rows from there on, each through an Effect.
 */
public final class Animation {
    public short[][] script;
    public String[] lines;
    // the row being read, by the trigger check and then by the playback
    public int scriptPos;
    // the current blocking action row has been started and waits for its effect
    public boolean started;
    // column of the row after the end marker that is written into the gate counter
    public int column;

    // Rewinds to the gate row before the trigger check reads it.
    public void rewind() {
        scriptPos = 0;
        started = false;
        column = 0;
    }

    // Moves on to the next action row.
    public void nextRow() {
        scriptPos++;
        started = false;
    }
}
