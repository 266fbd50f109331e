// Stand-in for the support library's ContextCompat under the short name that some callers use.
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
