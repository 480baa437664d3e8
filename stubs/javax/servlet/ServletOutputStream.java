// Stand-in for the output-stream type returned by ServletResponse.b() (src/main/java/javax/servlet); no code uses its members.
package javax.servlet;

public abstract class ServletOutputStream {
}
