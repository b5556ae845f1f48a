/*
 * Bundle activator whose start is steered by framework properties. It prints the starting thread,
 * its group and the current memory space. For each of test.resman.workers it makes a daemon thread
 * that sleeps a minute and, if interrupted, prints the memory space it is then in. Each thread
 * passes the registered ResourceManager's thread-creation check before it starts. Last, start
 * sleeps test.resman.sleep ms if that property is set.
 */
package test.resman;

import com.ibm.oti.vm.MemorySpace;
import com.ibm.oti.vm.ResourceManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Tells where it starts; starts test.resman.workers threads that sleep until interrupted; then
 * sleeps test.resman.sleep ms.
 */
public class Activator implements BundleActivator {
    public void start(BundleContext bc) throws Exception {
        Thread t = Thread.currentThread();
        System.out.println("started in " + t + " of " + t.getThreadGroup().getName() + " in " + MemorySpace.getCurrentMemorySpace());
        String workers = bc.getProperty("test.resman.workers");
        // The workers property is parsed again on each pass; when it is absent the body never
        // runs.
        for (int i = 0; workers != null && i < Integer.parseInt(workers); i++) {
            Thread worker = new Thread("worker " + i) {
                public void run() {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        System.out.println(getName() + " interrupted in " + MemorySpace.getCurrentMemorySpaceFor(this));
                    }
                }
            };
            worker.setDaemon(true);
            // what the J9 VM does before it creates a thread
            ((ResourceManager) bc.getService(bc.getServiceReference(ResourceManager.class.getName()))).checkThreadCreation(worker, worker.getThreadGroup());
            // The thread starts only after the check returns, so an exception from the check
            // leaves start before this worker runs.
            worker.start();
        }
        String sleep = bc.getProperty("test.resman.sleep");
        // Keeps start busy, for example longer than a start timeout the framework applies.
        if (sleep != null)
            Thread.sleep(Long.parseLong(sleep));
    }

    public void stop(BundleContext bc) {
    }
}
