package com.mivenex.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's tree of named values: the config, the runtime state, the device list and every
 * request and response. A node holds a string value and named children in insertion order.
 * Paths are dotted ("application.sys.ble_dtype"); a missing value reads as "".
 * node() creates the children on its path; get()/has() never change the tree.
 */
public class TreeNode {
    /** The device being edited, shared between the edit screens. */
    public static TreeNode gsEditDev = new TreeNode();

    private String _value = "";
    private int _type = 0;
    private final LinkedHashMap<String, TreeNode> _children = new LinkedHashMap<String, TreeNode>();

    /** Child keys, usable as a List (order) and as a Set (membership), as the callers take them. */
    public static class Keys extends ArrayList<String> implements Set<String> {
        public Keys(Collection<String> keys) {
            super(keys);
        }
    }

    private TreeNode find(String path) {
        if (path == null) return null;
        if (path.isEmpty()) return this;
        TreeNode cur = this;
        for (String part : path.split("\\.", -1)) {
            cur = cur._children.get(part);
            if (cur == null) return null;
        }
        return cur;
    }

    /** The node at path; missing nodes on the way are created. */
    public synchronized TreeNode node(String path) {
        if (path == null || path.isEmpty()) return this;
        TreeNode cur = this;
        for (String part : path.split("\\.", -1)) {
            TreeNode next = cur._children.get(part);
            if (next == null) {
                next = new TreeNode();
                cur._children.put(part, next);
            }
            cur = next;
        }
        return cur;
    }

    public TreeNode node(Object path) {
        return node(String.valueOf(path));
    }

    /** A detached copy of the node at path (empty when there is none): edit it, then put it back with replace. */
    public synchronized TreeNode nodeOri(String path) {
        TreeNode copy = new TreeNode();
        TreeNode src = find(path);
        if (src != null) copy.replace(src);
        return copy;
    }

    public synchronized boolean has(String path) {
        return find(path) != null;
    }

    /** The value at path, or "" when there is none. */
    public synchronized String get(String path) {
        TreeNode n = find(path);
        return n == null ? "" : n._value;
    }

    public String get(Object path) {
        return get(String.valueOf(path));
    }

    /** The value at path; an empty one is first set to def. */
    public synchronized String get(String path, String def) {
        String v = get(path);
        if (v.isEmpty() && def != null && !def.isEmpty()) {
            set(path, def);
            return def;
        }
        return v;
    }

    public int getInt(String path) {
        return (int) getDouble(path);
    }

    public long getLong(String path) {
        String v = get(path).trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return (long) getDouble(path);
        }
    }

    public float getFloat(String path) {
        return (float) getDouble(path);
    }

    /** The value as a number; empty or malformed values read as 0. */
    public double getDouble(String path) {
        String v = get(path).trim();
        if (v.isEmpty()) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" when the value is "1" or "true", else "0": one binary digit of a flag field. */
    public String getBoolStr(String path) {
        String v = get(path).trim();
        return (v.equals("1") || v.equalsIgnoreCase("true")) ? "1" : "0";
    }

    public synchronized void set(String path, String value) {
        node(path)._value = value == null ? "" : value;
    }

    public void set(String path, int value) {
        set(path, String.valueOf(value));
    }

    public void set(String path, long value) {
        set(path, String.valueOf(value));
    }

    public void set(String path, char value) {
        set(path, String.valueOf(value));
    }

    /** A TreeNode value is copied in as the node at path; anything else is stored as its text. */
    public void set(String path, Object value) {
        if (value instanceof TreeNode) {
            node(path).replace((TreeNode) value);
        } else {
            set(path, value == null ? "" : String.valueOf(value));
        }
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    /** Child keys in order. A negative type lists every child; otherwise only those of that type. */
    public synchronized Keys enumerator(int type) {
        if (type < 0) return new Keys(_children.keySet());
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, TreeNode> e : _children.entrySet()) {
            if (e.getValue()._type == type) keys.add(e.getKey());
        }
        return new Keys(keys);
    }

    /** Fills list with the child keys, in order. */
    public synchronized void enumerator(List<String> list) {
        list.clear();
        list.addAll(_children.keySet());
    }

    public synchronized int size() {
        return _children.size();
    }

    public synchronized void erase(String path) {
        if (path == null) return;
        int dot = path.lastIndexOf('.');
        TreeNode parent = dot < 0 ? this : find(path.substring(0, dot));
        if (parent != null) parent._children.remove(path.substring(dot + 1));
    }

    /** Renames a direct child, keeping its place. */
    public synchronized void rename(String from, String to) {
        if (!_children.containsKey(from) || from.equals(to)) return;
        LinkedHashMap<String, TreeNode> copy = new LinkedHashMap<String, TreeNode>(_children);
        _children.clear();
        for (Map.Entry<String, TreeNode> e : copy.entrySet()) {
            if (e.getKey().equals(from)) _children.put(to, e.getValue());
            else if (!e.getKey().equals(to)) _children.put(e.getKey(), e.getValue());
        }
    }

    public synchronized void clear() {
        _children.clear();
        _value = "";
    }

    /** Merges src into this node: src's values overwrite, children that src lacks stay. */
    public void copy(TreeNode src) {
        if (src == null || src == this) return;
        List<Map.Entry<String, TreeNode>> entries;
        String value;
        synchronized (src) {
            entries = new ArrayList<Map.Entry<String, TreeNode>>(src._children.entrySet());
            value = src._value;
        }
        synchronized (this) {
            _value = value;
            _type = src._type;
            for (Map.Entry<String, TreeNode> e : entries) {
                node(e.getKey()).copy(e.getValue());
            }
        }
    }

    /** Makes this node an exact copy of src. */
    public void replace(TreeNode src) {
        if (src == this) return;
        TreeNode snapshot = new TreeNode();
        if (src != null) snapshot.copy(src);
        synchronized (this) {
            _children.clear();
            _value = snapshot._value;
            _type = snapshot._type;
            _children.putAll(snapshot._children);
        }
    }

    /** JSON text: a node with children is an object, a leaf is its string value. */
    public synchronized String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    private void appendJson(StringBuilder sb) {
        if (_children.isEmpty()) {
            TreeJson.quote(sb, _value);
            return;
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, TreeNode> e : _children.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            TreeJson.quote(sb, e.getKey());
            sb.append(':');
            e.getValue().appendJson(sb);
        }
        sb.append('}');
    }

    @Override
    public String toString() {
        return toJson();
    }
}
