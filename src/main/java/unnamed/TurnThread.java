package unnamed;

import java.util.Vector;

/**
 * Sends a request repeatedly and passes matching replies to the SessionManager until the time
 * limit ends or the thread is told to stop.
 */
public class TurnThread extends Thread {
    private long startTime;
    private long initialDelay;
    private long timeLimit;
    private long turnDelay;
    private Message outgoing;
    private Vector outbox;
    private Vector inbox;
    private int[] allowedIds;
    private boolean finished;
    private boolean replacing;
    private Message pending;

    public TurnThread(Message req, long id, long ld, long td, Vector ob, Vector ib, int[] ai) {
        outgoing = req;
        // Delays and the limit are given in seconds and kept in milliseconds; a limit of -1 means
        // no limit.
        initialDelay = id * 1000;

        if (ld == -1) {
            timeLimit = -1;
        } else {
            timeLimit = ld * 1000;
        }

        turnDelay = td * 1000;
        outbox = ob;
        inbox = ib;
        allowedIds = ai;
    }

    private void waitInitialDelay() {
        try {
            Thread.sleep(initialDelay);
        } catch (InterruptedException iex) {
            // Nothing
        }
    }
    
    private void enqueue() {
        // Send
        synchronized (outbox) {
            outbox.addElement(outgoing);
            outbox.notifyAll();
        }
    }

    private ServerReply takeMatching() {
        ServerReply reply = null;

        // Wait for response
        synchronized (inbox) {
            // A reply is taken if it matches the request's type and subtype, or if its kind is in
            // allowedIds. Replies for other requests stay in the inbox for their own threads, and
            // this one waits for new replies until its own comes.
            while (reply == null) {
                for (int i = 0; reply == null && i < inbox.size(); i++) {
                    reply = (ServerReply) inbox.elementAt(i);

                    if(reply.type == outgoing.type && reply.kind == outgoing.subtype ||
                       isAllowed(reply.kind)) {
                        inbox.removeElement(reply);
                    } else {
                        reply = null;
                    }
                }

                if (reply == null) {
                    try {
                        inbox.wait();
                    } catch (InterruptedException iex) {
                        // Nothing
                    }
                }
            }
        }

        return reply;
    }

    private void waitTurnDelay() {
        try {
            Thread.sleep(turnDelay);
        } catch (InterruptedException iex) {
            // Nothing
        }
    }

    private void checkTimeout() {
        // A finished set meanwhile by finish stays set.
        if (timeLimit != -1) {
            // Example: a start of 1000 ms with a 5000 ms limit ends at 6000 ms or later.
            finished = finished || (startTime + timeLimit <= System.currentTimeMillis());
        }
    }

    public void run() {
        waitInitialDelay();

        startTime = System.currentTimeMillis();
        while (true) {
            ServerReply reply = null;

            do {
                // 1. Send request
                enqueue();

                // 2. Wait for reply
                reply = takeMatching();
            } while (reply == null);

            // Once finish has set finished, replies are still taken but no longer
            // dispatched.
            if (!finished) {
                // Check timeout again for the reply received fresh
                checkTimeout();

                // Deliver reply
                SessionManager.getInstance().handleReply(reply, this, finished);

                if (!finished) {
                    // Wait some time between turns
                    waitTurnDelay();
                }
            }

            if(replacing && pending != null) {
                advance();
            }

            if (finished == true) {
                break;
            }
        }
    }

    /**
     * Switches to the pending request with zero delays. A limit of 0 makes checkTimeout report
     * finished on the first new reply, so that request is dispatched once and the thread then
     * ends.
     */
    private void advance() {
        outgoing = pending;
        replacing = false;
        finished = false;
        initialDelay = 0;
        turnDelay = 0;
        timeLimit = 0;
        pending = null;
        startTime = System.currentTimeMillis();
    }

    private boolean isAllowed(int kind) {
        if(allowedIds == null) {
            return false;
        }

        for(int c = 0; c < allowedIds.length; c++) {
            if(kind == allowedIds[c]) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * This forces finished to true so the current request stops being dispatched. A pending
     * request is only switched to when replace is true.
     */
    public void finish(boolean replace) {
        this.finished = true;
        this.replacing = replace;
    }

    public void setPending(Message req) {
        this.pending = req;
    }
}
