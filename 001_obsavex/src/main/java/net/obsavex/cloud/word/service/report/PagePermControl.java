/*
 * Records which pages may be opened and, for each page, which in-page control types are allowed,
 * in a serializable map from page id to a set of type strings. A page added through addPage maps
 * to null, which means it has no control restriction. addPageControl replaces that null with a
 * set.
 */
package net.obsavex.cloud.word.service.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class name: PagePermControl <br>
 * Description: 页面权限控制类 <br>
 * Remark:  <br>
 */
public class PagePermControl implements Serializable {
    private final Map<String, Set<String>> pageControls;

    public PagePermControl() {
        pageControls = new HashMap<>();
    }

    /** 判断页的权限 */
    public boolean isPermit(final String pageId) {
        if (pageId != null && pageControls.containsKey(pageId)) return true;
        return false;
    }

    /**
     * 判断页内控制的权限
     *
     * @param pageId
     * @param type   页内控制的标识
     */
    public boolean isPermit(final String pageId, final String type) {
        if (type == null) {
            if (pageId != null && pageControls.containsKey(pageId)) return true;
            return false;
        }
        final Set<String> set = pageControls.get(pageId);
        // A null set permits every control type. That covers a page added without controls and
        // also a page never added, so isPermit("p9", "edit") is true when p9 is unknown.
        if (set == null) return true;
        return set.contains(type);
    }

    public void addPage(final String pageId) {
        if (pageId == null) return;
        if (!pageControls.containsKey(pageId)) pageControls.put(pageId, null);
    }

    public void addPageControl(final String pageId, final String type) {
        if (pageId == null) return;
        Set<String> set = pageControls.get(pageId);
        if (set == null) {
            set = new HashSet<String>();
            pageControls.put(pageId, set);
        }
        // A null type still creates an empty set for the page. After that, every type check for
        // that page returns false.
        if (type != null) set.add(type);
    }
}
