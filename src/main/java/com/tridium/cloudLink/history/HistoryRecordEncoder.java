package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Implementations turn one history item into the JSON form that gets sent.
 */
public interface HistoryRecordEncoder
{
    JSONObject encode(HistoryItem historyItem);

    /**
     * Gets a string representation of the {@link BHistoryRecord} properties
     *
     * @param record record
     * @return the properties from record encoded as a json object and return in it's string format
     */
    static String getRecordValue(BHistoryRecord record)
    {
        // The result is a JSON object keyed by property name, in the record's slot order.
        SlotCursor<Property> c = record.getProperties();
        JSONObject rv = new JSONObject();
        while (c.next()) {
            // Simple values use their encoded string form, so they can be decoded back.
            if (c.get().isSimple()) {
                try {
                    rv.put(c.property().getName(),
                        c.get().asSimple().encodeToString());
                }
                catch (IOException ioe) {
                    // A property that fails to encode is left out. The stack trace is logged only
                    // at FINE.
                    log.log(Level.WARNING,
                        String.format("Could not encode property %s, value %s to HistoryItem", c.property().getName(), c.get()),
                        log.isLoggable(Level.FINE) ? ioe : null);
                }
            }
            else {
                log.warning(() -> String.format("Encoding non-BSimple into history record: prop=%s, val=%s; may not decode correctly!",
                        c.property().getName(), c.get()));
                // Non-simple values fall back to their display string, with milliseconds shown for
                // times.
                rv.put(c.property().getName(), c.get().toString(RECORD_VALUE_FACETS));
            }
        }
        return rv.toString();
    }

    /**
     * Gets a string representation of the {@link BHistoryRecord} value
     *
     * @param record record
     * @return the value from a {@link BTrendRecord} if the record is of that type. Otherwise the
     *         "value" property is used, or the record's string form if it has none.
     */
    static String getValue(BHistoryRecord record)
    {
        // For trend records an empty string stands for a missing value.
        if (record instanceof BTrendRecord) {
            return Objects.toString(
                record.get(((BTrendRecord) record).getValueProperty()), "");
        }
        else {
            // Other records use their "value" property when get returns a value for it, or the
            // record's own string form otherwise.
            return Objects.toString(record.get("value"), record.toString());
        }
    }

    static Logger log = Logger.getLogger("cloudLink.channel.history");
    static final BFacets RECORD_VALUE_FACETS = BFacets.make("showMilliseconds", BBoolean.TRUE);
}
