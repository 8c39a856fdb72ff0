/*
 * Exercises TreeNode's dotted-path store and TreeJson on it. Reads never create nodes while node()
 * does, enumerator filters children by type and keeps their order, copy merges, replace and
 * nodeOri give detached copies, and a failed parse leaves the target as it was.
 */
package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules the whole app rests on: paths, enumerator, copy/replace, JSON. */
public class TreeNodeTest {

    @Test
    public void pathsCreateOnNodeButNotOnRead() {
        TreeNode t = new TreeNode();
        // A missing path reads as the empty string and, as the next check shows, creates nothing.
        assertEquals("", t.get("application.sys.ble_dtype"));
        assertFalse(t.has("application"));
        t.node("application.sys").set("ble_dtype", "A1");
        assertEquals("A1", t.get("application.sys.ble_dtype"));
        assertEquals("A1", t.node("application").get("sys.ble_dtype"));
        // The default is only returned, not stored, so the plain read after it still gives the
        // empty string.
        assertEquals("keeps", t.get("x.y", "keeps"));
        assertEquals("keeps", t.get("x.y"));
        // Erasing a leaf keeps its parents, so application.sys still exists afterwards.
        t.erase("application.sys.ble_dtype");
        assertFalse(t.has("application.sys.ble_dtype"));
        assertTrue(t.has("application.sys"));
    }

    @Test
    public void enumeratorListsChildrenInOrderAsListAndSet() {
        TreeNode t = new TreeNode();
        t.set("b", "1");
        t.set("a", "2");
        t.node("c").setType(34);
        // -1 yields the children as a List in insertion order, -14 as a Set, and 34 only the
        // children given type 34 by setType.
        List<String> list = t.enumerator(-1);
        Set<String> set = t.enumerator(-14);
        assertEquals(Arrays.asList("b", "a", "c"), list);
        assertTrue(set.contains("a"));
        assertEquals(Arrays.asList("c"), t.enumerator(34));
        // Clearing c empties it but leaves it among its parent's children, so the count stays 3.
        t.node("c").clear();
        assertEquals(3, t.enumerator(-14).size());
        t.rename("b", "z");
        assertEquals(Arrays.asList("z", "a", "c"), t.enumerator(-1));
    }

    @Test
    public void copyMergesAndReplaceMakesAnExactDetachedCopy() {
        TreeNode dst = new TreeNode();
        dst.set("keep", "1");
        dst.set("over", "old");
        TreeNode src = new TreeNode();
        src.set("over", "new");
        src.set("deep.x", "y");
        dst.copy(src);
        assertEquals("1", dst.get("keep"));
        assertEquals("new", dst.get("over"));
        assertEquals("y", dst.get("deep.x"));

        TreeNode r = new TreeNode();
        r.set("gone", "1");
        // Unlike copy, replace drops r's own keys first; the later edit of src shows that r holds
        // its own copy.
        r.replace(src);
        assertFalse(r.has("gone"));
        src.set("deep.x", "changed");
        assertEquals("y", r.get("deep.x"));

        // nodeOri hands back a copy: editing it leaves dst unchanged.
        TreeNode ori = dst.nodeOri("deep");
        ori.set("x", "edited");
        assertEquals("y", dst.get("deep.x"));
    }

    @Test
    public void jsonRoundTripAndBadJson() {
        TreeNode t = new TreeNode();
        // Arrays become children keyed by index, numbers and booleans become strings, null becomes
        // empty and escapes are decoded, as the reads below check.
        assertTrue(TreeJson.parse(t, "{\"sys_head\":{\"ret_code\":\"0\"},\"body\":{\"n\":5,\"ok\":true,"
                + "\"list\":[{\"tid\":\"a\"},{\"tid\":\"b\"}],\"s\":\"q\\\"\\u0041\",\"nil\":null}}"));
        assertEquals("0", t.get("sys_head.ret_code"));
        assertEquals(5, t.getInt("body.n"));
        assertEquals("true", t.get("body.ok"));
        assertEquals("b", t.get("body.list.1.tid"));
        assertEquals("q\"A", t.get("body.s"));
        assertEquals("", t.get("body.nil"));

        TreeNode back = new TreeNode();
        assertTrue(TreeJson.parse(back, t.toJson()));
        assertEquals(t.toJson(), back.toJson());

        TreeNode keep = new TreeNode();
        keep.set("a", "1");
        // Truncated input, trailing text and an empty string all return false and leave keep's
        // value untouched.
        assertFalse(TreeJson.parse(keep, "{\"a\":"));
        assertFalse(TreeJson.parse(keep, "{\"a\":2} trailing"));
        assertFalse(TreeJson.parse(keep, ""));
        assertEquals("1", keep.get("a"));
    }
}
