// Stand-in for the host platform's class: a flex panel's design metadata, holding other controls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    /** The panel's description lists the controls inside under "items". */
    public FlexPanelAp() {
        super("items");
    }

    public void setCollapsible(boolean collapsible) {
        settings.put("collapsible", collapsible);
    }

    public void setGrow(int grow) {
        settings.put("grow", grow);
    }
}
