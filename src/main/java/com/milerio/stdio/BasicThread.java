package com.milerio.stdio;

/**
 * Basic class defining a very basic pattern for programming threads.
 */
public abstract class BasicThread extends Thread {

    public enum ThreadState {
        /** Thread goes on with the next step. */
        CONTINUE,
        /** Thread has done its job. */
        DONE,
        /** Thread was terminated */
        TERMINATED,
    }

    /** The delay between two call of {@link #doStep()} in {@link #run()}. */
    int delay = 0;

    /**
     * Creates a very simple framework for programming threads.
     * 
     * @param delay interval in ms inserted between two calls of {@link #doStep()}.
     */
    public BasicThread(final int delay) {
        super();
        this.delay = delay;
    }

    @Override
    public void run() {
        ThreadState state;
        setUp();
        do {
            try {
                state = doStep();
                if (state == ThreadState.CONTINUE && delay > 0) {
                    Thread.sleep(delay);
                }
                else if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
            catch (final InterruptedException e) {
                state = ThreadState.TERMINATED;
            }
        }
        while (state == ThreadState.CONTINUE);
        finish(state);
    }

    /**
     * This method is called before the first call of {@link #doStep()}. It is
     * usually used to prepare things so doStep can work properly.
     */
    protected abstract void setUp();

    /**
     * This method is called just before the thread ends. It is used to do some
     * user related tidyup.
     * 
     * @param state is a copy of the threads state flag (value is either
     *            {@link ThreadState#DONE} or {@link ThreadState#TERMINATED}).
     */
    protected abstract void finish(final ThreadState state);

    /**
     * This method is called continuousely until it returns {@link ThreadState#DONE} or
     * {@link ThreadState#TERMINATED}. The value of the state-flag will be copied to parameter
     * <code>state<code> of {@link #finish(ThreadState)}.
     * 
     * @return a value of {@link ThreadState}. If its return {@link ThreadState#CONTINUE} it will
     *         be called again (until it returns {@link ThreadState#DONE} or
     *         {@link ThreadState#TERMINATED}).
     */
    protected abstract ThreadState doStep();
}
