package net.meltetro.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.MessageLog;

/**
 * Writes message log rows as CSV (RFC 4180 quoting).
 */
public class CSVUtils {

    /**
     * One row per log entry: msg_id, sender_jid, msg_timestamp, receiver_jid, stanza_type,
     * transmit_type.
     */
    public static List<List<String>> messageLogObjectToList(List<MessageLog> messageLogs) {
        List<List<String>> rows = new ArrayList<>();
        for (MessageLog messageLog : messageLogs) {
            List<String> row = new ArrayList<>();
            row.add(messageLog.getMsgId());
            row.add(messageLog.getSenderJid());
            row.add(String.valueOf(messageLog.getMsgTimestamp()));
            row.add(messageLog.getReceiverJid());
            row.add(messageLog.getStanzaType());
            row.add(messageLog.getTransmitType());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Writes the values as one line, quoting a value that holds a comma, quote or line break.
     */
    public static void writeLine(Writer writer, List<String> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = values.get(i) == null ? "" : values.get(i);
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(value);
        }
        line.append('\n');
        writer.append(line.toString());
    }
}
