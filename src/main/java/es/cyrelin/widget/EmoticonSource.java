package es.cyrelin.widget;

import es.cyrelin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The emoticons the picker offers: one code of EmoticonHelper for each of its drawables, the
 * shortest (then the first by name) where several share one.
 * aapt numbers drawables by name, so by descending id the faces (s*) come first, then the other
 * icons (i*), then the flags (b*): getEmoticons gives the faces, down to salien, the lowest-named,
 * and loadMore the rest.
 */
public class EmoticonSource {

    public ArrayList<Emoticon> getEmoticons() {
        return list(codes().headMap(R.drawable.salien, true));
    }

    public ArrayList<Emoticon> loadMore() {
        return list(codes().tailMap(R.drawable.salien, false));
    }

    private static TreeMap<Integer, String> codes() {
        TreeMap<Integer, String> codes = new TreeMap<>(Collections.<Integer>reverseOrder());
        for (Map.Entry<String, Integer> entry : EmoticonHelper.getEmoticonResources().entrySet()) {
            String key = entry.getKey();
            String code = codes.get(entry.getValue());
            if (code == null || key.length() < code.length()
                    || key.length() == code.length() && key.compareTo(code) < 0) {
                codes.put(entry.getValue(), key);
            }
        }
        return codes;
    }

    private static ArrayList<Emoticon> list(Map<Integer, String> codes) {
        ArrayList<Emoticon> list = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : codes.entrySet()) {
            list.add(new Emoticon(entry.getValue(), entry.getKey()));
        }
        return list;
    }
}
