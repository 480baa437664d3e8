// Stand-in for the input-stream type returned by u.b() (javax/a/u.java, z.java); no code uses its members.
package javax.a;

public abstract class r {
}
