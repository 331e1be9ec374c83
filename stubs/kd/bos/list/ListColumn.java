// Stand-in for the host platform's class: a list column, one for each field the list shows.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;
    private int visible = 63;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }
}
