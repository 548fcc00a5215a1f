/*
 * One running action of a story script (skeleton).
 */
public final class Effect {
    public boolean finished;
    private short[] row;

    public void setData(short[] data) {
        row = data;
    }

    public void update(boolean paused) {
        finished = true;
    }
}
