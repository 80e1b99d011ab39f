package unnamed;

/**
 * MoveListener
 *
 * Callback that receives a session state.
 */
public interface MoveListener
{

    /** Called with a session state. */
    public void onMove(SessionState state);
}
