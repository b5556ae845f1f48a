/*
 * Exercises the service registry through the system context. Ranking decides lookups, while
 * filters and class names select references. Property changes and unregistration update a
 * ServiceTracker, and a ServiceFactory is called once per bundle under a use count. The second
 * test checks that during UNREGISTERING the service is gone from lookups but still reachable
 * through the event's reference.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class ServicesTest {

    /** registration with properties, lookup by ranking and filter, ServiceFactory, ServiceTracker. */
    @Test
    public void registryAndTracker() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            // The tracker follows Runnable services that have any kind property; with no
            // customizer it just keeps their references.
            ServiceTracker tracker = new ServiceTracker(ctx, ctx.createFilter("(&(objectClass=java.lang.Runnable)(kind=*))"), null);
            tracker.open();
            assertNull(tracker.getService());
            assertTrue(org.osgi.framework.FrameworkUtil.createFilter("(kind=a)") instanceof Filter);

            Runnable low = () -> { };
            Runnable high = () -> { };
            ServiceRegistration lowReg = ctx.registerService(Runnable.class.getName(), low, props("kind", "a", 1));
            // "Kind" differs in case from the tracker's "kind", yet the tracker counts this
            // service, so property keys match without case.
            ctx.registerService(new String[] { Runnable.class.getName(), Object.class.getName() }, high, props("Kind", "b", 5));
            // With rankings 1 and 5, the default reference is the one ranked 5.
            assertSame(high, ctx.getService(ctx.getServiceReference(Runnable.class.getName())));
            assertEquals(2, tracker.getServiceReferences().length);
            assertEquals(1, ctx.getServiceReferences(null, "(kind=a)").length);
            // Only the second registration named Object, so one reference is found under it.
            assertEquals(1, ctx.getServiceReferences(Object.class.getName(), null).length);

            // setProperties replaces the properties, and the filter key KIND still matches the
            // lowercase key.
            lowReg.setProperties(props("kind", "c", 1));
            assertEquals(1, ctx.getServiceReferences(null, "(KIND=c)").length);
            lowReg.unregister();
            // Unregistering removes the service from the tracker, leaving the one ranked 5.
            assertEquals(1, tracker.getServiceReferences().length);
            tracker.close();

            int[] counts = new int[2];
            ServiceRegistration factoryReg = ctx.registerService(Runnable.class.getName(), new ServiceFactory() {
                public Object getService(Bundle bundle, ServiceRegistration registration) {
                    counts[0]++;
                    return (Runnable) () -> { };
                }

                public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
                    counts[1]++;
                }
            }, props("kind", "f", 0));
            ServiceReference ref = factoryReg.getReference();
            // Both gets from the same bundle return the one object the factory made, so its
            // getService runs once.
            Object s1 = ctx.getService(ref);
            assertSame(s1, ctx.getService(ref));
            // Each get added one use; the third unget finds none left and returns false, and the
            // factory's ungetService runs once, when the count reaches zero.
            assertTrue(ctx.ungetService(ref));
            assertTrue(ctx.ungetService(ref));
            assertFalse(ctx.ungetService(ref));
            assertEquals("[1, 1]", java.util.Arrays.toString(counts));
        } finally {
            smf.shutdown();
        }
    }

    /** While UNREGISTERING is delivered, lookups find the next service; the event's reference still gives its service. */
    @Test
    public void unregisteringServiceIsNoLongerFound() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            Runnable first = () -> { };
            Runnable second = () -> { };
            ServiceRegistration firstReg = ctx.registerService(Runnable.class.getName(), first, props("kind", "a", 5));
            ctx.registerService(Runnable.class.getName(), second, props("kind", "b", 1));
            Object[] seen = new Object[2];
            ctx.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.UNREGISTERING) {
                    // During UNREGISTERING the ranked-5 service is already gone from lookups, so
                    // the default reference is the ranked-1 one.
                    seen[0] = ctx.getService(ctx.getServiceReference(Runnable.class.getName()));
                    seen[1] = ctx.getService(e.getServiceReference());
                }
            }, null);
            firstReg.unregister();
            assertSame(second, seen[0]);
            assertSame(first, seen[1]);
        } finally {
            smf.shutdown();
        }
    }

    /**
     * Builds properties with one key and a service.ranking, passed as an Integer.
     */
    static Hashtable<String, Object> props(String key, String value, int ranking) {
        Hashtable<String, Object> p = new Hashtable<>();
        p.put(key, value);
        p.put("service.ranking", ranking);
        return p;
    }
}
