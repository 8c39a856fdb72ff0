package com.mivenex.Utils;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own config in the assets, under the distribution's folder, as JSON (TreeJson; a
 * dotted name is a path): "jbs/config.json" (application.*, widget.root.*, actions.* ...),
 * "jbs/forms/*.json" (the form files: screens, merged into the same tree) and
 * "jbs/lang/<language>.json" (the "lang.*" texts). Form files the server sends (108210) are kept
 * in the app's files folder "forms/" and read after those of the assets, so they win.
 */
public class LoadXmlAssets {
    public static final String FORMS_DIR = "forms";
    /** Every form file loaded, by name, in load order. */
    static final Map<String, TreeNode> _files = new LinkedHashMap<>();

    /** The text of an asset, null when there is none. */
    public static String readAsset(String name) {
        try {
            return read(MyApplication.getInstance().getAssets().open(name));
        } catch (Exception e) {
            return null;
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static boolean parse(TreeNode tree, String text, String name) {
        if (text == null) return false;
        if (!TreeJson.parse(tree, text)) {
            Log.e("LoadXmlAssets", "bad json: " + name);
            return false;
        }
        return true;
    }

    static File formsDir() {
        return new File(MyApplication.getInstance().getFilesDir(), FORMS_DIR);
    }

    static synchronized void addForm(TreeNode cfg, String name, String text) {
        TreeNode form = new TreeNode();
        if (parse(form, text, name)) {
            _files.remove(name);
            _files.put(name, form);
            cfg.copy(form);
        }
    }

    /** Loads config.json, then the form files of the assets and then the stored ones, in name order, into cfg. */
    public static boolean loadConfig(TreeNode cfg) {
        String dir = Distribute.distribute();
        boolean ret = parse(cfg, readAsset(dir + "/config.json"), "config.json");
        try {
            AssetManager am = MyApplication.getInstance().getAssets();
            String[] names = am.list(dir + "/" + FORMS_DIR);
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    if (name.endsWith(".json")) addForm(cfg, name, readAsset(dir + "/" + FORMS_DIR + "/" + name));
                }
            }
            String[] saved = formsDir().list();
            if (saved != null) {
                Arrays.sort(saved);
                for (String name : saved) {
                    addForm(cfg, name, read(new FileInputStream(new File(formsDir(), name))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** Loads the texts of one language; its root holds "lang". */
    public static boolean loadLang(TreeNode lang, String code) {
        if (code == null || code.isEmpty()) return false;
        String name = Distribute.distribute() + "/lang/" + code + ".json";
        return parse(lang, readAsset(name), name);
    }

    /** The form file that holds path (the last loaded one wins), null when none does. */
    public static synchronized TreeNode findForm(String path) {
        List<TreeNode> files = new ArrayList<>(_files.values());
        for (int i = files.size() - 1; i >= 0; i--) {
            if (files.get(i).has(path)) return files.get(i);
        }
        return null;
    }

    /**
     * Stores the forms of a 108210 reply, forms.files.<n>.{name, data}: each data is the text of a
     * form file, in the layout of those in the assets (e.g. {"widget.device.devpage": {...}}). It
     * is written to the files folder and merged into the app config at once. A failed write
     * throws.
     */
    public static void saveFile(TreeNode forms) {
        TreeNode files = forms.node("files");
        File dir = formsDir();
        dir.mkdirs();
        for (String n : files.enumerator(-1)) {
            String name = new File(files.get(n + ".name")).getName();
            String data = files.get(n + ".data");
            if (name.isEmpty() || !TreeJson.parse(new TreeNode(), data)) {
                Log.e("LoadXmlAssets", "bad form: " + name);
                continue;
            }
            File tmp = new File(dir.getParentFile(), FORMS_DIR + "_" + name + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data.getBytes("UTF-8"));
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(new File(dir, name))) throw new java.io.IOException("rename failed: " + name);
            } catch (java.io.IOException e) {
                tmp.delete();
                // Thrown on, so the caller keeps the old form version.
                throw new RuntimeException(e);
            }
            addForm(UtilsApp.gsAppCfg(), name, data);
        }
    }
}
