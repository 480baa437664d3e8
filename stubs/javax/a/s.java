// Stand-in for the output-stream type returned by aa.b() (javax/a/ab.java); no code uses its members.
package javax.a;

public abstract class s {
}
