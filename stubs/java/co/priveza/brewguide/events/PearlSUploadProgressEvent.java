/*
 * Stand-in for the scale library's PearlSUploadProgressEvent (co.priveza.brewguide, not served
 * here): share of an upload the scale has received, in percent; 100 ends the upload.
 */
package co.priveza.brewguide.events;

public class PearlSUploadProgressEvent {

    public final int progress;

    public PearlSUploadProgressEvent(int progress) {
        this.progress = progress;
    }
}
