/*
 * Stand-in for the scale library's brew guide model (co.priveza.brewguide, not served here): takes
 * the brew guide's columns and its steps (the brewStepsJson column) from a ParseObject and turns
 * them into the bytes sent to the scale.
 *
 * Bytes, big-endian: format version (1 byte); the texts uuid, coffeeName, roastery, origin,
 * roastLevel, brewer, grinder; the floats coffeeWeightGram, waterWeightGram, temperature,
 * servingsWeightGram and the int servingsPeople; the step count (2 bytes), then each step as its
 * field count (2 bytes) and, per field in the step's JSON order, the name (a text), a type byte
 * ('s' text, 'd' double, 'b' boolean, 'n' null) and the value. A text is its UTF-8 length
 * (2 bytes) and bytes; a missing text is empty, a missing number NaN.
 */
package co.priveza.brewguide.model;

import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import co.priveza.communications.scaleService.gatt.Log;

public class Brewguide {

    private static final String TAG = "Brewguide";
    private static final int FORMAT_VERSION = 1;
    private static final String[] TEXT_COLUMNS = {"uuid", "coffeeName", "roastery", "origin", "roastLevel", "brewer", "grinder"};
    private static final String[] FLOAT_COLUMNS = {"coffeeWeightGram", "waterWeightGram", "temperature", "servingsWeightGram"};

    private final String[] texts = new String[TEXT_COLUMNS.length];
    private final float[] floats = new float[FLOAT_COLUMNS.length];
    private final int servingsPeople;
    private final List<JSONObject> steps = new ArrayList<>();

    public Brewguide(ParseObject o) {
        for (int i = 0; i < TEXT_COLUMNS.length; i++) {
            Object value = column(o, TEXT_COLUMNS[i]);
            texts[i] = value instanceof String ? (String) value : "";
        }
        for (int i = 0; i < FLOAT_COLUMNS.length; i++) {
            Object value = column(o, FLOAT_COLUMNS[i]);
            floats[i] = value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
        }
        Object people = column(o, "servingsPeople");
        servingsPeople = people instanceof Number ? ((Number) people).intValue() : 0;

        Object stepsJson = column(o, "brewStepsJson");
        if (stepsJson instanceof String && !((String) stepsJson).isEmpty()) {
            try {
                JSONArray array = new JSONArray((String) stepsJson);
                for (int i = 0; i < array.length(); i++) {
                    steps.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable brewStepsJson: " + e.getMessage());
                steps.clear();
            }
        }
    }

    /** Removed columns (ParseObject.remove) are absent rather than unreadable. */
    private static Object column(ParseObject o, String key) {
        return o.containsKey(key) ? o.get(key) : null;
    }

    public int getStepCount() {
        return steps.size();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(FORMAT_VERSION);
            for (String text : texts) {
                writeText(out, text);
            }
            for (float value : floats) {
                out.writeFloat(value);
            }
            out.writeInt(servingsPeople);
            out.writeShort(steps.size());
            for (JSONObject step : steps) {
                out.writeShort(step.length());
                Iterator<String> keys = step.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    writeText(out, key);
                    writeValue(out, step.opt(key));
                }
            }
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null || value == JSONObject.NULL) {
            out.writeByte('n');
        } else if (value instanceof Boolean) {
            out.writeByte('b');
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            out.writeByte('d');
            out.writeDouble(((Number) value).doubleValue());
        } else {
            // Texts, and nested objects or arrays as their JSON text.
            out.writeByte('s');
            writeText(out, value.toString());
        }
    }
}
