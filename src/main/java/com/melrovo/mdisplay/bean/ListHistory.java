package com.melrovo.mdisplay.bean;

/**
 * A row of the old history list: its title and whether it is ticked for deletion.
 */
public class ListHistory {
    private String title;
    public boolean isSelect;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
