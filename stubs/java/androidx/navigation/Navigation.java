/*
 * Stand-in for the navigation library's Navigation entry point (the support-library flavour of
 * the library is not served here): finds the NavController that a NavHostFragment put on the
 * view tree and navigates by action id.
 */
package androidx.navigation;

import android.view.View;
import android.view.ViewParent;

public final class Navigation {

    private Navigation() {
    }

    public static NavController findNavController(View view) {
        ViewParent parent = view.getParent();
        while (view != null) {
            if (view.getTag() instanceof NavController) {
                return (NavController) view.getTag();
            }
            view = parent instanceof View ? (View) parent : null;
            parent = view != null ? view.getParent() : null;
        }
        throw new IllegalStateException("View is not inside a NavHostFragment");
    }

    public static View.OnClickListener createNavigateOnClickListener(final int resId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findNavController(view).navigate(resId);
            }
        };
    }
}
