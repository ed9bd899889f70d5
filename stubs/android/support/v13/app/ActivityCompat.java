// Stand-in for android.support.v13.app.ActivityCompat, which no registry serves: it hands on to
// android.support.v4.app.ActivityCompat, whose static helpers it inherits.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
