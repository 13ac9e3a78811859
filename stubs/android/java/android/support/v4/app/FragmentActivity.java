// Stand-in for support-v4's FragmentActivity (ACRA's crash dialog), handing on to AndroidX.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
