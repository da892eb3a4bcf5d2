package co.priveza.android.brewguide.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * A SearchView that also submits an empty query. The plain SearchView drops a submit whose text is
 * blank; here the listener's onQueryTextSubmit receives "" instead, which HomeActivity reads as
 * "clear this tab's search". A query with text is submitted as usual.
 */
public class EmptySubmitSearchView extends SearchView {

    private OnQueryTextListener queryTextListener;

    public EmptySubmitSearchView(Context context) {
        this(context, null);
    }

    public EmptySubmitSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.searchViewStyle);
    }

    public EmptySubmitSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        SearchAutoComplete searchSrcTextView = (SearchAutoComplete) findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Replaces SearchView's own editor-action handler, which ignores blank text.
        searchSrcTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CharSequence query = getQuery();
                if (TextUtils.getTrimmedLength(query) == 0) {
                    if (queryTextListener != null) {
                        queryTextListener.onQueryTextSubmit("");
                    }
                } else {
                    // SearchView submits a query with text itself (listener, keyboard, search
                    // intent).
                    setQuery(query, true);
                }
                return true;
            }
        });
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        queryTextListener = listener;
    }
}
