package com.pribetro.tomatobrowser.model.item;

import com.pribetro.tomatobrowser.widget.SuggestionType;

/**
 * One suggestion row: label is the URL, name the site title, hint a searched keyword, order the
 * rank it sorts by and panel the kind of suggestion.
 */
public class NoteDraft {

    private String hint;
    private String label;
    private String name;
    private Integer order = 0;
    private SuggestionType panel;
    private int flags;

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public SuggestionType getPanel() {
        return panel;
    }

    public void setPanel(SuggestionType panel) {
        this.panel = panel;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
