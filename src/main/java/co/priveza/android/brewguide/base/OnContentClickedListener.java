/*
 * Callback that receives an int code, a content object and an index.
 */
package co.priveza.android.brewguide.base;

public interface OnContentClickedListener {
    void onContentClicked(int code, Object content, int index);
}
