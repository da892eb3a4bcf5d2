/*
 * Stand-in for the navigation library's NavHostFragment (not served here for support-library
 * fragments): placed in a layout with app:navGraph, it shows the graph's start destination and
 * hands its NavController to the views inside it; as the primary navigation fragment, the back
 * key pops its back stack.
 */
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {

    private static final String GRAPH = "navGraph";
    private int graphId;
    private NavController navController;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (GRAPH.equals(attrs.getAttributeName(i))) {
                graphId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            graphId = savedInstanceState.getInt(GRAPH);
        }
        getFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(getId() != 0 ? getId() : View.generateViewId());
        navController = new NavController(inflater.getContext(), getChildFragmentManager(), frame.getId(), graphId);
        frame.setTag(navController);
        if (savedInstanceState == null) {
            navController.showStartDestination();
        }
        return frame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(GRAPH, graphId);
    }
}
