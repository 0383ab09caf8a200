// Stand-in for the ads SDK's launcher intent info (r2.e_2): whether to launch from the activity, and its extra.
package r2;

public class e_2 {
    public boolean l;
    public String k;
}
