package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Single worker thread that runs queued tasks one after another.
 */
public final
class TaskScheduler extends Thread {
    /** List of tasks to be executed. */
    private Vector pending;
    /**
     * Tasks that are running or waiting to be completed.
     */
    private Vector executing;
    /** Tasks to be resent later. */
    private Vector retries;
    /** The only instance of the scheduler present in the VM. */
    private static TaskScheduler instance = null;
    /** The currently executing task;. */
    private Task currentTask;
    /** Flag indicating whether the queue is running. */
    private boolean running;
    /** Tracing logger. */
    private LogCanvas log;

    /**
     * Private, so getInstance is the only way to obtain the scheduler.
     */
    private
    TaskScheduler () {
        running = true;
        log = LogCanvas.getShared ();
        pending = new Vector ();
        executing = new Vector ();
        retries = new Vector ();
    }

    /**
     * Return the single scheduler instance, starting its worker thread on first use.
     */
    public static synchronized TaskScheduler
    getInstance ()  {
        // Checked under the class lock, so only one worker thread is created and started.
        if (instance == null) {
            instance = new TaskScheduler ();
            instance.start ();
        }
        return instance;
    }

    /**
     * Add a task to the task queue.
     *
     * @param task The task to be enqueued.
     */
    public final void
    schedule (Task task) {
        synchronized (pending) {
            // A task already queued (by equals) is not added twice, but the worker is still
            // notified.
            if (!pending.contains (task)) {
                pending.addElement (task);
            }
            // Wakes the worker blocked in run's wait on pending.
            pending.notifyAll();
        }

        log.debug (
            (new StringBuffer ()).append ("Added ").append (task)
                    .append (" to the scheduler queue.")
                    .append(task.getResult ().token)
                    .append (" Queue size ")
                    .append (this.pending.size ())
                    .append (" Current:")
                    .append (this.currentTask)
                    .toString ()
            );
    }

    /**
     * Call in a synchronized manager to check the status of the scheduler.
     *
     * @return True if the scheduler is running or false otherwise.
     */
    private boolean
    isRunning () {
        boolean result;

        synchronized (pending) {
            result = running;
        }

        return result;
    }

    /**
     * Main worker thread which loops over the tasks and executes them.
     */
    public final void
    run () {
        Task task;
        StateHolder result;

        while (isRunning ())
        {
            while ((task = takeNextTask ()) != null)  {
                result = task.getResult ();
                // Only tasks in state 0 run; any other task is taken off the queue without
                // running.
                if (result.state == 3 || result.state != 0)  {
                    continue;
                }

                try    {
                    log.debug (
                        (new StringBuffer ()).append ("Executing task ")
                                .append (task)
                                .append (" token:")
                                .append (task.getResult ().token)
                                .toString ()
                    );

                    // Registered before perform, so removeExecuting and findTask can see the task
                    // while it runs.
                    // A task still waiting from an earlier run (by equals) is not added twice.
                    synchronized (executing) {
                        if (!executing.contains (task)) {
                            executing.addElement (task);
                        }
                    }

                    task.perform ();
                    log.debug ("Task execution success");
                }
                // Catch whatever exception is thrown
                catch (Throwable t) {
                    log.errorWithCause ("Task execution failed ", t);
                    // A failure is handed to the task itself, and the loop continues with the next
                    // task.
                    task.handle (ClientException.wrap (t));
                }
                finally
                {
                    /** Unset current task to enable gc. */
                    currentTask = null;
                    // A task ending in state 2 stays in executing, so removeExecuting or cancel
                    // can later find it by token.
                    if (result.state != 2) {
                        log.debug ("Task DONE, removing from response vector.");
                        synchronized (executing) {
                            executing.removeElement (task);
                        }
                        System.gc ();
                    }
                }
            }

            log.debug ("No more tasks");
            // Wait until new tasks are queued.
            synchronized (pending) {
                // Loops to ride out spurious wakeups. An interrupt only ends this wait, and the
                // outer loop checks isRunning again.
                while (pending.size () == 0 && running) {
                    try {
                        pending.wait ();
                    }
                    catch (InterruptedException ie)
                    {
                        break;
                    }
                }
            }
        }
        log.debug ("Worker thread shutdown.");
    }

    /**
     * Retrieve the next task from the pending vector and save as the current task.
     * @return The next task to execute or null if none is available.
     */
    private Task
    takeNextTask() {
        synchronized (pending) {
            if (pending.size() > 0) {
                // First in, first out.
                currentTask = (Task)(pending.firstElement ());
                pending.removeElementAt (0);
                return currentTask;
            }
        }
        return null;
    }

    /**
     * Locate and remove task with given token from executing collection.
     * @param token a string token identifying the task
     * @return the task removed from executing collection
     */
    public final Task
    removeExecuting (Object token) {
        if (token != null)
        {
            synchronized (executing) {
                Enumeration elements = executing.elements ();
                Task task;
                StateHolder result;

                while (elements.hasMoreElements ())
                {
                    task = (Task)(elements.nextElement ());
                    // Tokens match by equals here; a task whose result is null is skipped.
                    if ((result = task.getResult ()) != null && result.token.equals (token)) {
                        log.debug (
                            (new StringBuffer ()).append ("Removing completed task ")
                                    .append (task)
                                    .toString ()
                        );
                        executing.removeElement (task);
                        return task;
                    }
                }
            }
        }
        log.debug (
            (new StringBuffer ()).append ("couldn't find with token:")
                    .append ((Object)(token))
                    .toString ()
        );
        return null;
    }

    /**
     * Cancel the task with the corresponding token. A pending task is removed only if its state
     * is already cancelled.
     * @param token A String token to identify the task
     */
    public final void
    cancel (Object token) {
        if (token == null)  {
            return;
        }

        Task task;
        // An executing task is removed whatever its state. A pending one is removed only if
        // already marked with state 3.
        if ((task = removeExecuting (token)) == null) {
            synchronized (pending) {
                Enumeration elements = pending.elements ();
                while (elements.hasMoreElements ())
                {
                    task = (Task)(elements.nextElement ());
                    if (task.getResult ().token.equals (token))
                    {
                        if (task.getResult ().state != 3) {
                            log.warn (
                                (new StringBuffer ()).append ("Task was not set as canceled ")
                                        .append (task)
                                        .toString ()
                            );
                            // Set to null so the log reports no removal; the task stays queued.
                            task = null;
                        }
                        else {
                            pending.removeElement (task);
                        }
                        break;
                    }
                }
            }

            log.debug (
                (new StringBuffer ()).append (task == null ? "None task to remove found with token " : "Removed canceled task ")
                        .append (task == null ? "" : task.toString ()) //$NON-NLS-1$
                        .append (task == null ? "" : " with token ") //$NON-NLS-1$
                        .append (token)
                        .toString ()
            );
        }
    }

    /**
     * Find the task with given token in the executing collection.
     * @param token token of the task to find
     * @return The task found or null if the task could not be found
     */
    public final Task
    findTask (Object token)  {
        synchronized (executing) {
            Enumeration elements = executing.elements ();
            Task task;

            while (elements.hasMoreElements ())
            {
                task = (Task)(elements.nextElement ());
                // Matches by reference, unlike removeExecuting and cancel, which use equals; a task
                // whose result is null (a finished contact search) is skipped, as removeExecuting does.
                if (task.getResult () != null && task.getResult ().token == token) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Check whether the queue contains retries.
     * @return True if the queue contains retries or false otherwise.
     */
    public final boolean
    hasRetries () {
        log.debug (
            (new StringBuffer ()).append ("Scheduler has ")
                    .append (this.retries == null ? 0 : this.retries.size ())
                    .append (" retriables")
                    .toString ()
        );
        return this.retries != null && this.retries.size () > 0;
    }

    /**
     * Add a task to be re-sent later.
     * @param task task to retry
     */
    public final void
    addRetry (Task task) {
        log.debug (
            (new StringBuffer ()).append ("Adding for retry ")
                    .append (task)
                    .toString ()
        );

        if (retries == null) {
            retries = new Vector ();
        }
        // A task already awaiting retry (by equals) is not added twice.
        if (!retries.contains (task)) {
            retries.addElement (task);
        }
    }

    /**
     * Resend all retries for given account id. To restore all retries issue this call with accountId = 0.
     * @param accountId id of account to restore.
     */
    public final void
    resendRetries (int accountId) {
        log.debug (
            (new StringBuffer ()).append ("Sending retries for account ")
                    .append (accountId)
                    .toString ()
        );

        Task task;
        // Removing shifts later elements down, so i-- revisits the same index. With [a, b] both
        // matching, a is removed at 0 and b is then checked at 0.
        for (int i = 0; i < retries.size (); i++) {
            task = (Task)(retries.elementAt (i));
            // accountId 0 matches every task; any other value is compared with getStatus().
            if (accountId == 0 || task.getStatus () == accountId)
            {
                schedule (task);
                retries.removeElementAt (i--);
            }
        }
        log.debug (
            (new StringBuffer ()).append (retries.size ()).append (" retries pending").toString ()
        );
    }

}
