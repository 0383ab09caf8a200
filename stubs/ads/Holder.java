// Stand-in for the ads SDK's ad holder: no ad is loaded here, so release() has nothing to free.
package ads;

public class Holder {
    public void release() {
    }
}
