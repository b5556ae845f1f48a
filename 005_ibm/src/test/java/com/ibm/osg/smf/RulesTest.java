/*
 * Checks the framework's rule engines directly: LDAP filter parsing and matching, package
 * description parsing and version compatibility, message formatting, and the sort and alignment
 * helpers.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;

public class RulesTest {

    /** LDAP filters: operators, value types, arrays, substrings, key case, syntax errors. */
    @Test
    public void filters() throws Exception {
        Hashtable<String, Object> d = new Hashtable<>();
        d.put("a", 1);
        // The key is stored as "B" while the filters use "b": match ignores key case, matchCase
        // does not.
        d.put("B", 7L);
        d.put("c", "xzy");
        d.put("objectClass", new String[] { "java.lang.Runnable", "x.Y" });
        d.put("n", "Hello World");
        d.put("f", 2.5);
        d.put("ok", Boolean.TRUE);
        // Traced: a=1 holds; b>=8 fails for 7; c=x*y matches xzy, so its negation fails; the or is
        // false, so the whole filter is false.
        assertTrue(new Filter("(&(a=1)(|(b>=8)(!(c=x*y))))").match(d) == false);
        assertTrue(new Filter("(&(a=1)(b>=7)(b<=7)(c=x*y))").match(d));
        // An array value matches when any element equals the filter value, and the comparison
        // keeps case.
        assertTrue(new Filter("(objectClass=x.Y)").match(d));
        assertFalse(new Filter("(objectClass=x.y)").match(d));
        assertTrue(new Filter("(c=*z*)").match(d) && new Filter("(c=x*)").match(d) && !new Filter("(c=*x)").match(d));
        // Approximate match ignores case and spaces, so helloworld matches Hello World.
        assertTrue(new Filter("(n~=helloworld)").match(d));
        // Values compare by their stored type: 2.5 as a number against 2.1, the Boolean against
        // true, and a=* only tests presence.
        assertTrue(new Filter("(&(f>=2.1)(ok=true)(a=*))").match(d));
        assertFalse(new Filter("(zz=*)").match(d));
        assertTrue(new Filter("(b=7)").match(d));
        assertFalse(new Filter("(b=7)").matchCase(d));
        // toString drops the spaces between parts but keeps the escaped parenthesis.
        assertEquals("(&(a=1)(c=x\\(*))", new Filter(" ( & (a=1) (c=x\\(*) ) ").toString());
        // Each malformed string is rejected, including > without =, and the exception reports the
        // whole filter text.
        for (String bad : new String[] { "a=1", "(a=1", "(&)", "(=1)", "(a>1)", "(a=1)x" }) {
            try {
                new Filter(bad);
                fail(bad);
            } catch (InvalidSyntaxException e) {
                assertEquals(bad, e.getFilter());
            }
        }
    }

    /** Package lists, versions and compatibility. */
    @Test
    public void packageDescriptions() throws Exception {
        assertNull(BundleManifest.parsePackageDescription(null));
        // An attribute after several semicolon-separated names applies to each of them, and a
        // quoted version range is reported as specification-version.
        Vector<?> v = BundleManifest.parsePackageDescription("a.b;c.d; specification-version=1.2, e.f;version=\"[1.5,2)\"");
        assertEquals("[a.b; specification-version=1.2, c.d; specification-version=1.2, e.f; specification-version=[1.5,2)]", v.toString());
        PackageDescription ab = (PackageDescription) v.get(0);
        PackageDescription ef = (PackageDescription) v.get(2);
        assertFalse(ab.isCompatibleWith(ef));
        assertTrue(ef.isCompatibleWith(ab) && ab.isCompatibleWith(new PackageDescription("a.b", null)));
        try {
            // A clause holding only an attribute names no package and throws BundleException.
            BundleManifest.parsePackageDescription("specification-version=1");
            fail();
        } catch (BundleException e) {
            // no package named
        }
    }

    /** Messages: arguments, a missing key used as the pattern; sorting and alignment helpers. */
    @Test
    public void messagesAndUtil() {
        assertEquals("The native library x was not found.", Msg.formatter.getString("BUNDLE_LIBRARY_NOT_FOUND_EXCEPTION", "x"));
        // An unknown key becomes the pattern: {1} becomes 3, the null argument prints as null and
        // is turned back into {0}, and {2}, with no argument, stays as written.
        assertEquals("Already {0} done: 3 {2}", Msg.formatter.getString("Already {0} done: {1} {2}", new Object[] { null, 3 }).replace("null", "{0}"));
        assertEquals("a-b", MessageFormat.format("{0}-{1}", new Object[] { "a", "b" }));
        Object[] objects = { "b", Integer.class, null, "a" };
        // After sorting, the two strings come first in order, then the class, with null last.
        Util.sort(objects);
        assertEquals("[a, b, class java.lang.Integer, null]", java.util.Arrays.toString(objects));
        assertEquals("   42", Util.toString(42, 5));
    }
}
