/*
 * A small recursive-descent parser walks _s with the cursor _pos and writes each value into a
 * scratch TreeNode. Only when the whole text has parsed, with nothing but whitespace left over, is
 * the scratch tree merged into the caller's tree. quote escapes strings for TreeNode.toJson.
 */
package com.mivenex.Utils;

/**
 * JSON text to and from TreeNode. Objects become children by name (a dotted name is a path),
 * arrays children named "0", "1", ..., and scalars values as their text (null as "").
 * parse merges into the tree it is
 * given and returns false, leaving the tree as it was, when the text is not JSON.
 */
public class TreeJson {
    private final String _s;
    private int _pos;

    private TreeJson(String s) {
        _s = s;
    }

    public static boolean parse(TreeNode tree, String json) {
        if (tree == null || json == null || json.trim().isEmpty()) return false;
        TreeJson p = new TreeJson(json);
        // Parsing into a separate tree means a failure halfway leaves no part of the text in tree.
        TreeNode result = new TreeNode();
        try {
            p.value(result);
            p.skipWs();
            // Text after the first value, as in "{} x", fails the parse.
            if (p._pos != p._s.length()) return false;
        } catch (RuntimeException e) {
            // Malformed input arrives as a RuntimeException: IllegalArgumentException from expect
            // or peek, NumberFormatException from numbers, and StringIndexOutOfBoundsException
            // from a cut-off escape.
            return false;
        }
        // copy merges, so existing children that the JSON lacks stay in tree.
        tree.copy(result);
        return true;
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Other control characters become four-digit escapes; for example, 0x01 is
                    // written as backslash-u0001.
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private void skipWs() {
        while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++;
    }

    private char peek() {
        skipWs();
        if (_pos >= _s.length()) throw new IllegalArgumentException("end of text");
        return _s.charAt(_pos);
    }

    private void expect(char c) {
        if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + _pos);
        _pos++;
    }

    private void value(TreeNode node) {
        char c = peek();
        if (c == '{') {
            _pos++;
            if (peek() == '}') { _pos++; return; }
            while (true) {
                String key = string();
                expect(':');
                // A repeated key merges into the same child again, and a dotted key becomes a
                // nested path through node().
                value(node.node(key));
                if (peek() == ',') { _pos++; continue; }
                expect('}');
                return;
            }
        } else if (c == '[') {
            _pos++;
            if (peek() == ']') { _pos++; return; }
            int i = 0;
            while (true) {
                // Array elements become children "0", "1" and so on, in order.
                value(node.node(String.valueOf(i++)));
                if (peek() == ',') { _pos++; continue; }
                expect(']');
                return;
            }
        } else if (c == '"') {
            node.set("", string());
        } else {
            int start = _pos;
            while (_pos < _s.length() && ",}] \t\r\n".indexOf(_s.charAt(_pos)) < 0) _pos++;
            String word = _s.substring(start, _pos);
            if (word.equals("null")) node.set("", "");
            else if (word.equals("true") || word.equals("false")) node.set("", word);
            else {
                // Rejects words such as "abc" by throwing; accepted numbers such as "1e3" are kept
                // as their original text.
                Double.parseDouble(word);
                node.set("", word);
            }
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (_pos >= _s.length()) throw new IllegalArgumentException("open string");
            char c = _s.charAt(_pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = _s.charAt(_pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                // Takes exactly four hex digits; fewer throw and fail the parse.
                case 'u': sb.append((char) Integer.parseInt(_s.substring(_pos, _pos + 4), 16)); _pos += 4; break;
                default: sb.append(e);
            }
        }
    }
}
