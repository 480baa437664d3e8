// Stand-in for the response type that javax/a/ab.java wraps (not part of this source tree):
// only the members ab overrides.
package javax.a;

import java.io.IOException;
import java.io.PrintWriter;

public interface aa {
    String a();

    void a(int value);

    void a(String value);

    s b() throws IOException;

    PrintWriter c() throws IOException;

    void d();

    boolean e();
}
