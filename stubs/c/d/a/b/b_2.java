package c.d.a.b;

import android.net.Uri;

/**
 * Stand-in for the OneDrive picker's result (obfuscated as b_2): the picked file's name and, from
 * a(), its link.
 */
public class b_2 {
    private final String name;
    private final Uri link;

    b_2(String name, Uri link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public Uri a() {
        return link;
    }
}
