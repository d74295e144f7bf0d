/*
 * Base of every header: a name, a text value, and an ordered map from lowercased parameter names
 * to values, where null marks a flag parameter written without '='. Subclasses override parse to
 * read their own value, often calling parseParams first to strip the parameters, and override
 * getValue to print it, usually appending encodeParams. split, quote and unquote are the shared
 * text helpers. split respects double quotes, backslash escapes inside them and angle brackets, so
 * a separator inside these does not cut the text. toString joins the name with getValue, so
 * subclasses print through their own value.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SIP header: a name, a value and, for the header types that have them, ";name=value"
 * parameters. A header of a type without its own class keeps its value as text.
 */
public class Header implements Cloneable {

    protected String name;
    protected String value;
    /**
     * Keys are lowercase and kept in insertion order, which is the order encodeParams writes them.
     */
    protected LinkedHashMap params = new LinkedHashMap();

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    protected Header(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The encoded value, everything after "Name: "
     */
    public String getValue() {
        return value;
    }

    /**
     * Parse the value of this header type
     */
    protected void parse(String text) throws ParseException {
        value = text.trim();
    }

    public String getParameter(String name) {
        // Lookups lowercase the name too, so "Tag" and "tag" reach the same entry. A flag
        // parameter also returns null here; only hasParameter tells it apart from an absent one.
        return (String) params.get(name.toLowerCase());
    }

    public void setParameter(String name, String value) {
        params.put(name.toLowerCase(), value);
    }

    public void removeParameter(String name) {
        params.remove(name.toLowerCase());
    }

    public boolean hasParameter(String name) {
        return params.containsKey(name.toLowerCase());
    }

    public Iterator getParameterNames() {
        // Iterates over a copy of the names, so the header may be changed while the iterator is in
        // use.
        return new ArrayList(params.keySet()).iterator();
    }

    /**
     * Split ";a=b;c" off text into the parameters and return the text before them
     */
    protected String parseParams(String text) {
        List parts = split(text, ';');
        // Part 0 is the text before the first ';'; it is returned, not stored.
        for (int i = 1; i < parts.size(); i++) {
            String p = ((String) parts.get(i)).trim();
            if (p.length() == 0) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq == -1) {
                // A name on its own, such as "lr", becomes a flag with a null value.
                params.put(p.toLowerCase(), null);
            } else {
                params.put(p.substring(0, eq).trim().toLowerCase(), unquote(p.substring(eq + 1).trim()));
            }
        }
        return ((String) parts.get(0)).trim();
    }

    protected String encodeParams() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(';').append(e.getKey());
            // Flags print as ";name" only.
            if (e.getValue() != null) {
                String v = (String) e.getValue();
                sb.append('=').append(needsQuotes(v) ? quote(v) : v);
            }
        }
        return sb.toString();
    }

    static boolean needsQuotes(String v) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Whitespace, control characters and the listed separator characters force a quoted
            // string.
            if (c <= ' ' || c == '"' || c == ',' || c == ';' || c == '<' || c == '>' || c == '=' || c == '@') {
                return true;
            }
        }
        return false;
    }

    static String quote(String v) {
        return '"' + v.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String unquote(String v) {
        if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
            // Escapes are undone only when both ends are quotes, so a value written by quote reads
            // back as it was, and text with an unmatched quote stays as it is.
            return v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return v;
    }

    /**
     * Split text at sep outside quoted strings and angle brackets
     */
    public static List split(String text, char sep) {
        List list = new ArrayList();
        boolean quoted = false;
        int angle = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '<') {
                angle++;
            } else if (c == '>') {
                angle--;
            } else if (c == sep && angle == 0) {
                list.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so empty text gives a list with one
        // empty part.
        list.add(text.substring(start));
        return list;
    }

    public Object clone() {
        try {
            Header h = (Header) super.clone();
            // The parameter map is copied, so setting a parameter on the clone leaves the original
            // alone.
            h.params = (LinkedHashMap) params.clone();
            return h;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return name + ": " + getValue();
    }
}
