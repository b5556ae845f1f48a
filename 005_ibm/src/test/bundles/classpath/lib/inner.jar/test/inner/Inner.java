/*
 * Class packed in a nested jar; its text reveals which Greeter resolved.
 */
package test.inner;

public class Inner {
    public String toString() {
        return "inner " + test.exporter.api.Greeter.greeting();
    }
}
