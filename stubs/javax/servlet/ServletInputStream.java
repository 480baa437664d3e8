// Stand-in for the input-stream type returned by ServletRequest.b() (src/main/java/javax/servlet); no code uses its members.
package javax.servlet;

public abstract class ServletInputStream {
}
