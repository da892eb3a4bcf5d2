/*
 * Stand-in for the navigation library's NavController (not served here for support-library
 * fragments): holds a graph read from res/xml and swaps the host's fragments for its
 * actions. An action whose destination is already on the back stack pops back to it.
 */
package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class NavController {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final Map<Integer, String> destinations = new HashMap<>();
    private final Map<Integer, Integer> actions = new HashMap<>();
    private int startDestination;

    public NavController(Context context, FragmentManager fragmentManager, int containerId, int graphId) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        readGraph(graphId);
    }

    private void readGraph(int graphId) {
        XmlResourceParser parser = context.getResources().getXml(graphId);
        try {
            int destination = 0;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                int id = attribute(parser, "id");
                if ("navigation".equals(parser.getName())) {
                    startDestination = attribute(parser, "startDestination");
                } else if ("action".equals(parser.getName())) {
                    actions.put(id, attribute(parser, "destination"));
                } else {
                    destination = id;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("name".equals(parser.getAttributeName(i))) {
                            destinations.put(destination, parser.getAttributeValue(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read navigation graph", e);
        } finally {
            parser.close();
        }
    }

    private static int attribute(XmlResourceParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    public void showStartDestination() {
        fragmentManager.beginTransaction()
                .replace(containerId, create(startDestination), String.valueOf(startDestination))
                .commit();
    }

    /**
     * Only action ids resolve here, searched across the whole graph, and an action's popUpTo,
     * launchSingleTop and arguments are never read; the library's navigate also accepts a
     * destination id and looks actions up from the current destination.
     */
    public void navigate(int actionId) {
        Integer destination = actions.get(actionId);
        if (destination == null) {
            throw new IllegalArgumentException("Unknown navigation action " + actionId);
        }
        String tag = String.valueOf(destination);
        // Clears the whole back stack, where the library would push a new start destination unless
        // the action pops.
        if (destination == startDestination) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        if (fragmentManager.findFragmentByTag(tag) != null) {
            // Already on the back stack: go back to it.
            fragmentManager.popBackStack(tag, 0);
            return;
        }
        fragmentManager.beginTransaction()
                .replace(containerId, create(destination), tag)
                .addToBackStack(tag)
                .commit();
    }

    private Fragment create(int destination) {
        return Fragment.instantiate(context, destinations.get(destination));
    }
}
