/*
 * Stand-in for the scale library's BrewguideUploader (co.priveza.brewguide, not served here):
 * holds what the next sync command sends to the scale, the brew guide or the hello message, as
 * chosen by upload_mode. The scale (scaleService.SimulatedScale) reads it through getUploadData.
 */
package co.priveza.brewguide;

import java.nio.charset.StandardCharsets;

import co.priveza.brewguide.model.Brewguide;

public class BrewguideUploader {

    public enum UPLOAD_MODE {
        upload_mode_brewguide,
        upload_mode_hello
    }

    /** Set by the main thread, read by the scale's thread. */
    public volatile UPLOAD_MODE upload_mode = UPLOAD_MODE.upload_mode_brewguide;

    private volatile Brewguide brewguideData;
    private volatile String helloData;

    public void setBrewguideData(Brewguide brewguide) {
        brewguideData = brewguide;
    }

    public void setHelloData(String hello) {
        helloData = hello;
    }

    /**
     * The bytes to send for the current upload_mode, or null when there is nothing to send: no
     * brew guide or one without steps, no hello message or an empty one.
     */
    public byte[] getUploadData() {
        if (upload_mode == UPLOAD_MODE.upload_mode_hello) {
            String hello = helloData;
            if (hello == null || hello.isEmpty()) {
                return null;
            }
            return hello.getBytes(StandardCharsets.UTF_8);
        }
        Brewguide brewguide = brewguideData;
        if (brewguide == null || brewguide.getStepCount() <= 0) {
            return null;
        }
        return brewguide.toBytes();
    }
}
