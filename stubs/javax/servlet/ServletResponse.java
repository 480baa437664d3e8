// Stand-in for the response type that src/main/java/javax/servlet/ServletResponseWrapper.java wraps (not part of this source tree):
// only the members ServletResponseWrapper overrides.
package javax.servlet;

import java.io.IOException;
import java.io.PrintWriter;

public interface ServletResponse {
    String a();

    void a(int value);

    void a(String value);

    ServletOutputStream b() throws IOException;

    PrintWriter c() throws IOException;

    void d();

    boolean e();
}
