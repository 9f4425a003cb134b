/*
 * Stops the owning thread's LocalServer when run, which lets the stop be deferred onto the event
 * queue.
 */
package appmain;

class ServerStopTask implements Runnable {

    final CommandServerThread owner;

    ServerStopTask(CommandServerThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.server.stop();
    }

}
