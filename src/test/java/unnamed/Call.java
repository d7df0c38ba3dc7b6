/*
 * Sends one request through the task scheduler and blocks the test thread until an answer comes
 * back. await stamps the shared state with a fresh token and schedules this object; perform passes
 * that token to the subclass's send, and handle stores the answer and wakes the waiter.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.pelvitec.client.Z7Socrates;

/** Test helper: a task run by the program's scheduler that sends one request and waits for its result. */
abstract class Call implements Task {
    private final StateHolder state = new StateHolder();
    private Object result;
    private boolean done;

    abstract void send(Object token) throws Exception;

    Object await() throws InterruptedException {
        state.token = Z7Socrates.nextId();
        TaskScheduler.getInstance().schedule(this);
        long end = System.currentTimeMillis() + 20000;
        synchronized (this) {
            // Polls in 200 ms waits for at most 20 seconds, so a lost answer fails the assertion
            // below instead of hanging the test.
            while (!done && System.currentTimeMillis() < end) {
                wait(200);
            }
        }
        assertTrue("no answer", done);
        return result;
    }

    /** The result, which must not be a refusal. */
    Object awaitAccepted() throws InterruptedException {
        Object result = await();
        assertTrue("refused: " + result, !(result instanceof ClientException));
        return result;
    }

    public void perform() throws Exception {
        state.state = 2;
        send(state.token);
    }

    public synchronized void handle(Object value) {
        result = value;
        done = true;
        notifyAll();
    }

    public void cancel() {
    }

    public StateHolder getResult() {
        return state;
    }

    public int getStatus() {
        return 0;
    }
}
