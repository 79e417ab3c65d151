// Stand-in for the MaterialIntroScreen library (not served): only what this app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

/** One page of a MaterialIntroActivity; colours are colour resource ids. */
public abstract class SlideFragment extends Fragment {

    public abstract int backgroundColor();

    public abstract int buttonsColor();

    /** False keeps the user on this slide, showing cantMoveFurtherErrorMessage(). */
    public abstract boolean canMoveFurther();

    public abstract String cantMoveFurtherErrorMessage();
}
