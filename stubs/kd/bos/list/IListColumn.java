// Stand-in for the host platform's interface: a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    /** Where the column shows, as the platform's bit flags: 0 nowhere, 63 everywhere. */
    void setVisible(int visible);

    int getVisible();
}
