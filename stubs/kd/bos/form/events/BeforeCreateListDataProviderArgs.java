// Stand-in for the host platform's class: a list lets its plug-ins replace the provider of its rows.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, ListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
