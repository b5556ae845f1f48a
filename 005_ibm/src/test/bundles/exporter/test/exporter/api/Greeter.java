/*
 * Exported class; its "hello 1" tells tests which exporter a bundle is wired to.
 */
package test.exporter.api;

public class Greeter {
    public static String greeting() {
        return "hello 1";
    }
}
